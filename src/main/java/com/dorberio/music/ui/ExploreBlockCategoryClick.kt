package com.dorberio.music.ui

import com.dorberio.music.data.MusicCategory

private class ExploreBlockCategoryClick(
    private val onBrowse: (String, String, String) -> Unit,
    private val category: MusicCategory
) : Function0<Unit> {
    /**
     * Sends the title, the fixed kind "category", then the params.
     */
    override fun invoke() = onBrowse(category.title, "category", category.params)
}
