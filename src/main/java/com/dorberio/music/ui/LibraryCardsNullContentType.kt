/*
 * Content-type function that ignores its item and always returns null.
 */
package com.dorberio.music.ui

internal object LibraryCardsNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
