package com.teldevia.app.ui.screens

/** Returns null for any item. */
object FilesGridKeyNull : (Any?) -> Any? {
    /**
     * Every item shares the same null value, so nothing here tells items apart.
     */
    override fun invoke(item: Any?): Any? = null
}
