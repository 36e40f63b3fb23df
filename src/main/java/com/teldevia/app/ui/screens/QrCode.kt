/*
 * Renders a string as a square QR code bitmap with ZXing. The encoder returns a bit matrix, and
 * each set bit becomes an opaque black pixel and each clear bit a white one.
 */
package com.teldevia.app.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Encodes the pairing URL as a black-on-white QR bitmap. */
fun makeQrBitmap(url: String, sizePx: Int = 512): Bitmap {
    // MARGIN 1 asks for a one-module quiet zone. The width and height are read back from the
    // matrix below instead of assuming sizePx.
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
    // The array is filled row by row: index i maps to x = i % width and y = i / width. For a width
    // of 512, i = 1030 gives x 6, y 2.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
