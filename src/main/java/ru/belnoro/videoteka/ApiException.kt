/*
 * Carries the readable message that Api.call throws for failed requests.
 */
package ru.belnoro.videoteka

class ApiException(message: String) : Exception(message)
