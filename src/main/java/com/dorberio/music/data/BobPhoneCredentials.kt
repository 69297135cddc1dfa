/*
 * Holds a username and a password together as one immutable value.
 */
package com.dorberio.music.data

data class BobPhoneCredentials(val username: String, val password: String)
