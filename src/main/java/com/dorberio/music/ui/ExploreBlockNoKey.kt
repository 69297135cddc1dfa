/*
 * A key function that returns null for any item it receives.
 */
package com.dorberio.music.ui

private object ExploreBlockNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
