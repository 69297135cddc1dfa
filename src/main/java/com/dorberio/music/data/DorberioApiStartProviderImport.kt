/*
 * Queues an import job for one provider playlist, identified by its external id, and returns the
 * created job. It throws if the response has no job.
 */
package com.dorberio.music.data

import org.json.JSONObject

suspend fun DorberioApi.startProviderImport(provider: String, externalId: String): JSONObject {
    require(provider in setOf("google_youtube", "spotify"))
    return call(
        "music/import-jobs",
        "POST",
        JSONObject()
            .put("job_type", "playlist")
            .put("source_type", provider)
            .put("source_id", externalId),
    ).optJSONObject("job") ?: error("Não foi possível adicionar a playlist à fila")
}
