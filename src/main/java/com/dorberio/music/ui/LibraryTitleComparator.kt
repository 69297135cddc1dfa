package com.dorberio.music.ui

import com.dorberio.music.data.CollectionItem

/** Sort comparator for library [CollectionItem]s (title, case-insensitive). */
internal fun <T : CollectionItem> libraryTitleComparator(): Comparator<T> =
    compareBy { it.title.lowercase() }
