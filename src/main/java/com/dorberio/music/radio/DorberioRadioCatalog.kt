/*
 * Fetches two JSON station catalogs over HTTPS and merges them into one list of RadioStation. load
 * runs on the IO dispatcher, reads the main catalog through downloadCatalog and decode, which
 * rejects the whole catalog on any bad entry. The featured catalog goes through decodeFeatured,
 * which drops bad entries one by one, and any failure there yields an empty featured list.
 * Featured stations then go ahead of main ones.
 */
package com.dorberio.music.radio

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object DorberioRadioCatalog {
    const val URL = "https://music.example/radios/catalog-br.json"
    const val SCHEMA = "dorberio.music.radio.catalog.br.v1"
    const val FEATURED_URL = "https://music.example/radios/catalog.json"

    fun decode(raw: String): List<RadioStation> {
        val root = JSONObject(raw)
        require(root.optString("schema") == SCHEMA) { "Incompatible station catalog" }
        val array = root.getJSONArray("stations")
        // The count must be 1 to 25,000, so an empty array throws instead of returning an empty
        // list.
        require(array.length() in 1..25_000) { "Invalid station count" }
        val ids = linkedSetOf<String>()
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val id = item.getString("id")
            // ids holds every id seen so far and add returns false on a repeat, so a second
            // "rock-fm" fails this require and aborts the whole decode.
            require(id.matches(Regex("[a-z0-9-]{3,60}")) && ids.add(id)) { "Invalid or duplicate station" }
            // A null or absent url gives a null stream, and so does a url rejected by
            // trustedRadioStream; the station itself is still kept.
            val stream = item.takeUnless { it.isNull("url") }?.getString("url")?.takeIf(::trustedRadioStream)
            // trustedRadioLogo is tried first and trustedRadioStream is the fallback; if both
            // reject the value, logo is null.
            val logo = item.takeUnless { it.isNull("logo") }?.getString("logo")
                ?.takeIf(::trustedRadioLogo)
                ?: item.takeUnless { it.isNull("logo") }?.getString("logo")
                    ?.takeIf(::trustedRadioStream)
            RadioStation(
                id = id,
                name = item.getString("name").take(90),
                dial = item.getString("dial").take(40),
                city = item.getString("city").take(80),
                genre = item.getString("genre").take(90),
                badge = item.getString("badge").take(8),
                // Relative logo paths are served from the catalog host.
                logoUrl = logo?.takeIf(::trustedRadioLogo)?.let { "https://music.example$it" } ?: logo,
                streamUrl = stream,
                website = item.optString("site").take(220),
                uf = item.optString("uf").take(2),
                state = item.optString("state").take(80),
                tags = item.optJSONArray("tags")?.let { arr ->
                    List(minOf(arr.length(), 7)) { arr.optString(it).take(32) }.filter(String::isNotBlank)
                }.orEmpty()
            )
        }
    }

    fun decodeFeatured(raw: String): List<RadioStation> {
        val root = JSONObject(raw)
        // A schema mismatch throws outside runCatching, so it fails the whole featured load rather
        // than one entry.
        require(root.optString("schema") == "dorberio.music.radio.catalog.v1")
        val array = root.getJSONArray("stations")
        return List(array.length()) { index ->
            runCatching {
                val item = array.getJSONObject(index)
                val id = item.getString("id")
                require(id.matches(Regex("[a-z0-9-]{3,60}")))
                val stream = item.optString("stream_url").takeIf(String::isNotBlank)
                val logo = item.optString("logo").takeIf(String::isNotBlank)?.let {
                    if (trustedRadioLogo(it) || trustedRadioStream(it)) it else null
                }
                RadioStation(
                    id = id,
                    name = item.getString("name").take(90),
                    dial = item.getString("dial").take(40),
                    city = item.getString("city").take(80),
                    genre = item.getString("genre").take(90),
                    badge = item.getString("badge").take(8),
                    logoUrl = logo?.let { if (trustedRadioLogo(it)) "https://music.example$it" else it },
                    streamUrl = stream?.takeIf(::trustedRadioStream),
                    website = item.optString("website").take(220),
                    uf = "SP",
                    state = "São Paulo",
                    tags = emptyList()
                )
            }.getOrNull()
        }.filterNotNull()
    }

    private fun downloadCatalog(address: String): String {
        val connection = (java.net.URL(address).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 4_500
            readTimeout = 6_500
            // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
        }
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "Catalog unavailable" }
            val buffer = ByteArray(4096)
            val destination = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The check runs before each write, so a read that would pass 6,291,456 bytes
                    // throws without appending.
                    if (destination.size() + count > 6_291_456) throw IOException("Catalog too large")
                    destination.write(buffer, 0, count)
                }
            }
            return destination.toString(Charsets.UTF_8.name())
        } finally {
            // disconnect runs after success and after every throw above.
            connection.disconnect()
        }
    }

    suspend fun load(): List<RadioStation> = withContext(Dispatchers.IO) {
        val main = decode(downloadCatalog(URL))
        // Featured failures are swallowed, while main failures propagate out of load.
        val featured = runCatching { decodeFeatured(downloadCatalog(FEATURED_URL)) }.getOrDefault(emptyList())
        // Featured entries come first and replace main entries with the same id.
        val featuredIds = featured.mapTo(mutableSetOf()) { it.id }
        // For example, featured [a, b] and main [b, c] give [a, b from featured, c].
        featured + main.filter { it.id !in featuredIds }
    }
}
