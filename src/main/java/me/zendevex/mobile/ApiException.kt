package me.zendevex.mobile

/**
 * A failed response: the HTTP status and the message shown to the user.
 */
class ApiException(val status: Int, message: String) : Exception(message)
