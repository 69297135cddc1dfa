/*
 * Maps any argument, null included, to a null result.
 */
package com.dorberio.music.ui

class LibraryEmptyContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
