package com.dorberio.music.playback

// About four seconds of audio at the given bitrate, clamped to 96..384 KiB.
internal fun queuePrefetchBytes(bitrateBitsPerSecond: Long?): Long {
    // A null or out-of-range bitrate falls back to 256 kbps, which gives 128,000 bytes.
    val bitrate = bitrateBitsPerSecond?.takeIf { it in 32_000L..1_536_000L } ?: 256_000L
    // Example: 1,536,000 bps gives 768,000 bytes, which is clamped to 393,216.
    return (bitrate * 4L / 8L).coerceIn(96L * 1024L, 384L * 1024L)
}
