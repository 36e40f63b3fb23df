/*
 * Renders one grid cell by index, marking files received after lastViewAt as new and opening them
 * by fileId on click.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.teldevia.app.data.db.ReceivedFileEntity

/** Maps each entity to its FileCard composable. */
@Composable
fun LazyGridItemScope.FilesGridItem(
    index: Int,
    items: List<ReceivedFileEntity>,
    lastViewAt: Long,
    onOpenFile: (String) -> Unit
) {
    val item = items[index]
    // Strictly later only: a file received exactly at lastViewAt is not marked new.
    val isNew = item.receivedAt > lastViewAt
    val onClick = remember(onOpenFile, item) {
        { onOpenFile(item.fileId) }
    }
    FileCard(item, isNew, onClick)
}
