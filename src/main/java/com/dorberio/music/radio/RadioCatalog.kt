/*
 * Checks radio stream URLs and logo paths with plain string and URI rules; a URL that fails to
 * parse yields false instead of throwing.
 */
package com.dorberio.music.radio

import java.net.URI

fun trustedRadioStream(url: String): Boolean = runCatching {
    val uri = URI(url)
    // Lowercases and trims trailing dots, so "FM.Example.com." becomes "fm.example.com"; a URL
    // without a host gives an empty string, which fails the dot check below.
    val host = uri.host?.lowercase().orEmpty().trimEnd('.')
    uri.scheme == "https" && uri.userInfo == null && uri.fragment == null && host.contains('.') &&
        !host.endsWith(".local") && !host.endsWith(".internal") && host !in setOf("localhost", "0.0.0.0") &&
        !host.endsWith(".test") && !host.endsWith(".invalid") &&
        !host.matches(Regex("[0-9.]+")) && host.length <= 220 && !host.contains(':') &&
        (uri.port == -1 || uri.port in 1..65535) && url.length <= 2100
}.getOrDefault(false)

fun trustedRadioLogo(path: String): Boolean =
    path.startsWith("/assets/radios/") && !path.contains("..") && !path.contains('?') && !path.contains('#') &&
        path.length <= 160
