/*
 * Lists the stages that a playback timing trace can mark, running from the UI tap through state
 * sync and URL resolution to first playback.
 */
package com.dorberio.music

/**
 * wireName is the text that PlaybackTimingMark.toSanitizedLogLine prints. Renaming a constant
 * leaves the logged text unchanged, but editing wireName changes it.
 */
enum class PlaybackTimingStage(val wireName: String) {
    UI_TAP("ui_tap"),
    IDENTITY_READY("identity_ready"),
    MUTEX_ACQUIRED("mutex_acquired"),
    PREFLIGHT_STARTED("preflight_started"),
    EXPECTED_STATE_REUSED("expected_state_reused"),
    EXPECTED_STATE_FETCHED("expected_state_fetched"),
    PREFLIGHT_COMPLETED("preflight_completed"),
    STATE_MAPPED("state_mapped"),
    PUT_COMPLETED("put_completed"),
    RESPONSE_VALIDATED("response_validated"),
    LEGACY_MIRROR_DISABLED("legacy_mirror_disabled"),
    LEGACY_COMMIT_COMPLETED("legacy_commit_completed"),
    GET_STATE_OK("get_state_ok"),
    PUT_STATE_OK("put_state_ok"),
    PUT_QUEUE_OK("put_queue_ok"),
    PUT_QUEUE_PENDING("put_queue_pending"),
    LOCAL_COMMAND_COMMIT("local_command_commit"),
    URL_CACHE_RESOLVE("url_cache_resolve"),
    URL_RESOLVE_OK("url_resolve_ok"),
    MEDIA3_READY("media3_ready"),
    FIRST_PLAYING("first_playing"),
}
