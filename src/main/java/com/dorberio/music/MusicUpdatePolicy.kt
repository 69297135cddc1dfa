/*
 * Turns music updates on only for the exact package name given here.
 */
package com.dorberio.music

fun musicUpdatesEnabled(packageName: String): Boolean {
    return packageName == "com.dorberio.music"
}
