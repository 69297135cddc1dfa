/*
 * Lists the sections a library screen can show.
 */
package com.dorberio.music.ui

enum class LibraryView { OVERVIEW, PLAYLISTS, ALBUMS, LIKES, ARTISTS, HISTORY, RADIOS }
