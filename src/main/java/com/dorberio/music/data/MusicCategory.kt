package com.dorberio.music.data

/** An explore category; params are sent as they are to the category route. */
data class MusicCategory(val title: String, val params: String)
