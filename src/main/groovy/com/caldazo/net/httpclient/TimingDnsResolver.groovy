/*
 * A DnsResolver that hands lookups to another and logs how long each took.
 */
package com.caldazo.net.httpclient

import org.apache.http.conn.DnsResolver
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logs the host and the lookup time at debug.
 */
class TimingDnsResolver implements DnsResolver {

    private static final transient Logger log = LoggerFactory.getLogger(TimingDnsResolver)

    DnsResolver delegate

    TimingDnsResolver(DnsResolver delegate) {
        this.delegate = delegate
    }

    @Override
    InetAddress[] resolve(String host) throws UnknownHostException {
        long then = System.currentTimeMillis()
        InetAddress[] out = delegate.resolve(host)
        log.debug('{} ms: resolved {}', System.currentTimeMillis() - then, host)
        out
    }

}
