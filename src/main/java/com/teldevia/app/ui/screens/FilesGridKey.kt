package com.teldevia.app.ui.screens

import com.teldevia.app.data.db.ReceivedFileEntity

/** Provides a stable key based on the provided key function. */
class FilesGridKey(
    private val keyProvider: (Any) -> Any,
    private val items: List<ReceivedFileEntity>
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws from the list lookup.
     */
    override fun invoke(index: Int): Any = keyProvider(items[index])
}
