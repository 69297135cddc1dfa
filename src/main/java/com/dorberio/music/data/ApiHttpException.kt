/*
 * Carries the HTTP status code together with the failure message.
 */
package com.dorberio.music.data

class ApiHttpException(val statusCode: Int, reason: String) : IllegalStateException(reason)
