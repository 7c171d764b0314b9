/*
 * Declares three fixed filter choices: ALL, UNWATCHED and OFFLINE.
 */
package ru.belnoro.videoteka

enum class Filter { ALL, UNWATCHED, OFFLINE }
