/*
 * Lists the top-level screens the app can switch between.
 */
package com.dorberio.music.ui

enum class View { HOME, SEARCH, EXPLORE, LIBRARY, RADIOS, ENTITY }
