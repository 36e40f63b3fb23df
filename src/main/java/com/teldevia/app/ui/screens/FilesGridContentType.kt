package com.teldevia.app.ui.screens

import com.teldevia.app.data.db.ReceivedFileEntity

/** Provides the content type for each item in the list. */
class FilesGridContentType(
    private val typeProvider: (Any) -> Any?,
    private val items: List<ReceivedFileEntity>
) : (Int) -> Any? {
    /**
     * A null result from typeProvider is passed through unchanged; the index must be within items.
     */
    override fun invoke(index: Int): Any? = typeProvider(items[index])
}
