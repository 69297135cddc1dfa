package com.dorberio.music.radio

object RadioScreenLayout {
    /** With a side rail, two columns are used from a narrower width. */
    fun columns(widthDp: Int, hasSideRail: Boolean = false): Int =
        if (widthDp >= 650 || (hasSideRail && widthDp >= 450)) 2 else 1

    /**
     * This uses the same 650dp breakpoint as columns() and ignores the side rail.
     */
    fun pagePaddingDp(widthDp: Int): Int = if (widthDp >= 650) 24 else 12

    fun stationSpacingDp(widthDp: Int): Int = if (widthDp >= 650) 12 else 9
}
