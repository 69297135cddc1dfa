package com.dorberio.music.ui

import com.dorberio.music.data.DorberioApi
import org.json.JSONObject

// Asks the server to reset the recommendation preferences.
internal suspend fun DorberioApi.resetRecommendations() {
    // The reset request always carries "confirm" set to true.
    val body = JSONObject().put("confirm", true)
    mutate("preferences/recommendations/reset", "POST", body)
}
