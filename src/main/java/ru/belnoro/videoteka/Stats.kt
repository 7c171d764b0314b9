/*
 * Holds the server's storage use against its limit, in bytes, which Library shows in its header.
 */
package ru.belnoro.videoteka

data class Stats(val usedBytes: Long, val limitBytes: Long)
