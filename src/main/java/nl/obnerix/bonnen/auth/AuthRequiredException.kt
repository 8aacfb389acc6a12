/*
 * Thrown by AuthManager when no token can be obtained silently, carrying a user-facing message.
 */
package nl.obnerix.bonnen.auth

class AuthRequiredException(message: String, cause: Throwable? = null) : Exception(message, cause)
