/*
 * Builds Portuguese UI text for track counts and empty search results, and decides when search
 * results may be shown.
 */
package com.dorberio.music.ui

/**
 * Only a count of exactly one gets the singular, so zero gives "0 faixas".
 */
internal fun musicTrackCount(count: Int): String = if (count == 1) "1 faixa" else "$count faixas"

/**
 * A blank or whitespace-only query hides results even when ready is true.
 */
internal fun musicSearchHasVisibleResults(query: String, ready: Boolean): Boolean {
    return query.isNotBlank() && ready
}

/**
 * Matches the tab title exactly, so any other title, even one differing only in case, gets the
 * generic message.
 */
internal fun musicSearchEmptyLabel(tab: String): String {
    return when (tab) {
        "Músicas" -> "Nenhuma música encontrada. Tente outro nome ou filtro."
        "Vídeos" -> "Nenhum vídeo encontrado. Tente outro nome ou filtro."
        "Artistas" -> "Nenhum artista encontrado. Tente outro nome ou filtro."
        "Álbuns e singles" -> "Nenhum álbum encontrado. Tente outro nome ou filtro."
        "Playlists e mixes" -> "Nenhuma playlist encontrada. Tente outro nome ou filtro."
        else -> "Nenhum resultado encontrado. Tente outro nome ou filtro."
    }
}
