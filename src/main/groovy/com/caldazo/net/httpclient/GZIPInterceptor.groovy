/*
 * Asks for gzip-encoded responses and decompresses them, so callers read the plain body.
 */
package com.caldazo.net.httpclient

import org.apache.http.HttpRequest
import org.apache.http.HttpRequestInterceptor
import org.apache.http.HttpResponse
import org.apache.http.HttpResponseInterceptor
import org.apache.http.client.entity.GzipDecompressingEntity
import org.apache.http.protocol.HttpContext

/**
 * Adds <code>Accept-Encoding: gzip</code> to requests and unzips gzip-encoded response entities.
 */
class GZIPInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

    @Override
    void process(HttpRequest request, HttpContext context) {
        if (!request.containsHeader('Accept-Encoding')) {
            request.addHeader('Accept-Encoding', 'gzip')
        }
    }

    @Override
    void process(HttpResponse response, HttpContext context) {
        def entity = response.entity
        if (entity?.contentEncoding?.elements?.any { it.name.equalsIgnoreCase('gzip') }) {
            response.entity = new GzipDecompressingEntity(entity)
        }
    }

}
