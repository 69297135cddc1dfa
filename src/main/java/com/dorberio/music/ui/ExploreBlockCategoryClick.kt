/*
 * Calling it passes the category's title, the literal "category" and its params to onBrowse.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.MusicCategory

internal class ExploreBlockCategoryClick(
    private val onBrowse: (String, String, String) -> Unit,
    private val category: MusicCategory
) : () -> Unit {
    override fun invoke() = onBrowse(category.title, "category", category.params)
}
