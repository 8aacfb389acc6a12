package com.microsoft.identity.common.java.providers.oauth2

import java.net.URL

/**
 * An interface that allows custom headers to be injected into OAuth2 HTTP requests.
 */
interface OAuth2RequestInterceptor {

    /**
     * Provides additional headers to be added to the HTTP request before it is sent.
     *
     * @param requestUrl The URL of the request being made.
     * @return A map of header names to values.
     */
    fun additionalHeaders(requestUrl: URL): Map<String, String>
}
