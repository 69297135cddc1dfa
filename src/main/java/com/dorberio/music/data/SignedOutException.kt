/*
 * An unchecked exception type that carries no message or cause.
 */
package com.dorberio.music.data

class SignedOutException : RuntimeException()
