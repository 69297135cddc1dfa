/*
 * Sets the saved state of the detail's item to next through the API.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.EntityDetail
import com.dorberio.music.data.DorberioApi

internal suspend fun setSavedFromDetail(api: DorberioApi, detail: EntityDetail, next: Boolean) {
    api.setSaved(detail.item, next)
}
