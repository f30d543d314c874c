/*
 * Logs redirects: the status and the Location of every 3xx response that has one.
 */
package com.caldazo.net.httpclient

import org.apache.http.HttpResponse
import org.apache.http.HttpResponseInterceptor
import org.apache.http.protocol.HttpContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logs redirecting responses at debug.
 */
class RedirectHttpResponseInterceptor implements HttpResponseInterceptor {

    private static final transient Logger log = LoggerFactory.getLogger(RedirectHttpResponseInterceptor)

    @Override
    void process(HttpResponse response, HttpContext context) {
        int status = response.statusLine.statusCode
        def location = response.getFirstHeader('Location')
        if (status >= 300 && status < 400 && location) {
            log.debug('{} redirect to {}', status, location.value)
        }
    }

}
