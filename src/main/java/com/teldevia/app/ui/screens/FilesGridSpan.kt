/*
 * Adapts a per-item span function into the index-based form a lazy grid expects, resolving the
 * index against items first.
 */
package com.teldevia.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.teldevia.app.data.db.ReceivedFileEntity

/** Provides the GridItemSpan for each item in the list. */
class FilesGridSpan(
    private val spanProvider: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<ReceivedFileEntity>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws before spanProvider runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.spanProvider(items[index])
}
