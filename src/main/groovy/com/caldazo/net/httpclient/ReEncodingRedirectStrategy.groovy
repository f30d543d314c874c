/*
 * Follows redirects whose Location holds characters a URI may not hold, such as a space, by
 * percent-encoding them before the URI is made.
 */
package com.caldazo.net.httpclient

import java.nio.charset.StandardCharsets

import org.apache.http.ProtocolException
import org.apache.http.impl.client.DefaultRedirectStrategy

/**
 * A {@link DefaultRedirectStrategy} that re-encodes the location, keeping any %XX already there.
 */
class ReEncodingRedirectStrategy extends DefaultRedirectStrategy {

    private static final String LEGAL = ('A'..'Z').join() + ('a'..'z').join() + ('0'..'9').join() + "-._~:/?#[]@!\$&'()*+,;="

    @Override
    protected URI createLocationURI(String location) throws ProtocolException {
        super.createLocationURI(reEncode(location))
    }

    static String reEncode(String location) {
        StringBuilder out = new StringBuilder()
        location.eachWithIndex { String c, int i ->
            boolean escape = c == '%' && location.length() > i + 2 && location.substring(i + 1, i + 3) ==~ /\p{XDigit}{2}/
            if (escape || LEGAL.contains(c)) {
                out << c
            } else {
                c.getBytes(StandardCharsets.UTF_8).each { byte b -> out << String.format('%%%02X', b & 0xff) }
            }
        }
        out.toString()
    }

}
