/*
 * Sets the followed state of the detail's item to next through the API.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.EntityDetail
import com.dorberio.music.data.DorberioApi

internal suspend fun setFollowedFromDetail(api: DorberioApi, detail: EntityDetail, next: Boolean) {
    api.setFollowed(detail.item, next)
}
