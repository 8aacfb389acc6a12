/*
 * I/O error with an optional HTTP code and a retry hint.
 */
package nl.obnerix.bonnen.mail

import java.io.IOException

class GraphException(
    message: String,
    val retryable: Boolean,
    val statusCode: Int? = null,
) : IOException(message)
