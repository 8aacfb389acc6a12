/*
 * Stand-in for MSAL's MsalException (see PublicClientApplication.kt beside the parent folder): the
 * error that every MSAL callback reports.
 */
package com.microsoft.identity.client.exception

class MsalException(message: String, cause: Throwable? = null) : Exception(message, cause)
