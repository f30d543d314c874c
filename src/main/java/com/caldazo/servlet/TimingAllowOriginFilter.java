/*
 * Servlet filter that sets a Timing-Allow-Origin header of * on each response before passing the
 * request down the chain, which lets pages from any origin read resource timing details.
 */
package com.caldazo.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets the <tt>Timing-Allow-Origin</tt> HTTP header.
 *
 */
public class TimingAllowOriginFilter implements Filter {

    @Override
    public void destroy() {
        // Empty
    }

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException {
        // The header is set before the chain runs because a downstream write can commit the
        // response, and later header changes are then ignored.
        setTimingAllowOrigin((HttpServletResponse)res);
        chain.doFilter(req, res);
    }

    /**
     * Sets the <tt>Timing-Allow-Origin</tt> header to <tt>*</tt>.
     * 
     * @param response the response
     */
    public static void setTimingAllowOrigin(final HttpServletResponse response) {
        // setHeader replaces any existing value instead of adding a second header.
        response.setHeader("Timing-Allow-Origin", "*");
    }

    @Override
    public void init(final FilterConfig config) {
    	// Empty
    }
}
