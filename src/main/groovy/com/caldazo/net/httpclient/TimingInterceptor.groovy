/*
 * Notes when a request starts in its HttpContext and logs how long it took once the response is in.
 */
package com.caldazo.net.httpclient

import org.apache.http.HttpRequest
import org.apache.http.HttpRequestInterceptor
import org.apache.http.HttpResponse
import org.apache.http.HttpResponseInterceptor
import org.apache.http.protocol.ExecutionContext
import org.apache.http.protocol.HttpContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logs the milliseconds each request took at debug.
 */
class TimingInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

    static final String START = TimingInterceptor.name + '.start'

    private static final transient Logger log = LoggerFactory.getLogger(TimingInterceptor)

    @Override
    void process(HttpRequest request, HttpContext context) {
        context.setAttribute(START, System.currentTimeMillis())
    }

    @Override
    void process(HttpResponse response, HttpContext context) {
        Long start = context.getAttribute(START) as Long
        if (start != null && log.debugEnabled) {
            log.debug('{} ms: {}', System.currentTimeMillis() - start, context.getAttribute(ExecutionContext.HTTP_REQUEST)?.requestLine)
        }
    }

}
