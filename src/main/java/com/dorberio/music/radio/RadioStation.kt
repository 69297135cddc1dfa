/*
 * Holds one radio station's catalog data; a station counts as available only when its stream URL
 * is non-null and not blank.
 */
package com.dorberio.music.radio

data class RadioStation(val id: String, val name: String, val dial: String, val city: String, val genre: String,
                        val badge: String, val logoUrl: String?, val streamUrl: String?, val website: String,
                        val uf: String, val state: String, val tags: List<String>) {
    val available get() = !streamUrl.isNullOrBlank()
}
