/*
 * Checks that TimingAllowOriginFilter sets Timing-Allow-Origin to * and passes the request down
 * the chain.
 */
package com.caldazo.servlet

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletResponse

import org.junit.Test

class TimingAllowOriginFilterTest {

    @Test
    void setsTheHeaderAndCallsTheChain() {
        Map headers = [:]
        boolean chained = false
        HttpServletResponse response = [setHeader: { String name, String value -> headers[name] = value }] as HttpServletResponse
        // The request is null and the response answers only setHeader, so the filter must touch
        // nothing else.
        new TimingAllowOriginFilter().doFilter(null, response, { request, res -> chained = true } as FilterChain)
        assert headers == ['Timing-Allow-Origin': '*'] && chained
    }

}
