/*
 * Builds an Apache HttpClient for a PicoContainer from Configuration values with fallback
 * defaults, and shuts its connection pool down in stop. provide registers an https scheme,
 * optionally wraps every scheme in SOCKS socket factories, builds a pooling connection manager
 * over that registry with a timing DNS resolver, then sets timeouts, retries, redirect handling
 * and interceptors on the client. stop reaches the pool only through the client's connection
 * manager.
 */
package com.caldazo.picocontainer

import com.caldazo.configuration.Configuration
import com.caldazo.net.httpclient.GZIPInterceptor

import com.caldazo.net.httpclient.ReEncodingRedirectStrategy
import com.caldazo.net.httpclient.SOCKSProxyLayeredSchemeSocketFactory
import com.caldazo.net.httpclient.SOCKSProxySchemeSocketFactory
import com.caldazo.net.httpclient.TimingDnsResolver
import com.caldazo.net.httpclient.TimingInterceptor
import com.caldazo.net.httpclient.RedirectHttpResponseInterceptor

import java.net.InetSocketAddress
import java.net.Proxy

import java.util.concurrent.TimeUnit

import org.apache.http.client.HttpClient
import org.apache.http.client.params.ClientPNames
import org.apache.http.client.protocol.RequestAuthCache
import org.apache.http.client.protocol.RequestClientConnControl
import org.apache.http.client.protocol.RequestProxyAuthentication
import org.apache.http.client.protocol.RequestTargetAuthentication
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory

import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler
import org.apache.http.impl.conn.PoolingClientConnectionManager
import org.apache.http.impl.conn.SchemeRegistryFactory
import org.apache.http.impl.conn.SystemDefaultDnsResolver
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.CoreConnectionPNames
import org.apache.http.params.HttpParams
import org.apache.http.protocol.RequestExpectContinue
import org.picocontainer.injectors.Provider
import org.picocontainer.lifecycle.NullLifecycleStrategy
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class HttpClientProvider extends NullLifecycleStrategy implements Provider {

    private static final long serialVersionUID = 1L

    private static final transient Logger log = LoggerFactory.getLogger(HttpClientProvider)

    @Override
    boolean hasLifecycle(Class<?> type) {
        return true
    }

    @Override
    void stop(Object httpClient) {
        // The ?. operators skip the shutdown when the client or its connection manager is null;
        // the log line runs either way.
        httpClient?.connectionManager?.shutdown()
        log.info "stopped HttpClient"
    }

    /**
     * Settings use Groovy truthiness, so a missing, empty or zero value falls back to the default
     * shown beside it.
     */
    HttpClient provide(Configuration configuration) {

        SchemeRegistry schemeRegistry = SchemeRegistryFactory.createSystemDefault()
        schemeRegistry.register(createNonValidatingSSLScheme())

        if (configuration.'proxy.socks.host') {
            // The port is used only when its value reads as an integer, so "9050" gives 9050 and
            // "abc" or a missing port gives 1080; the host is left unresolved here.
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(configuration.'proxy.socks.host', configuration.'proxy.socks.port'?.integer ? configuration.'proxy.socks.port' as int : 1080))

            // Route every registered scheme through the SOCKS proxy
            schemeRegistry.schemeNames.
                    collect { String schemeName -> schemeRegistry.getScheme(schemeName) }.
                    each { Scheme scheme ->
                        Scheme proxiedScheme = new Scheme(scheme.name, scheme.defaultPort, scheme.layered ?
                                new SOCKSProxyLayeredSchemeSocketFactory(proxy, scheme.socketFactory) :
                                new SOCKSProxySchemeSocketFactory(proxy, scheme.schemeSocketFactory)
                        )
                        // Registering under the same name replaces the original scheme, and the
                        // wrapper keeps the original factory, so layered schemes stay layered
                        // behind the proxy.
                        schemeRegistry.register(proxiedScheme)
                    }
        }

        // The long value is the connection time to live in milliseconds, 60000 unless configured.
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager(
                schemeRegistry,
                (configuration.'http.clientConnectionTimeout' ?: 60000L) as long,
                TimeUnit.MILLISECONDS,
                new TimingDnsResolver(new SystemDefaultDnsResolver())
        )
        // The pool allows 32 connections in total and 6 per route by default.
        cm.maxTotal = (configuration.'http.maxTotalSockets' ?: 32) as int
        cm.defaultMaxPerRoute = (configuration.'http.maxSocketsPerRoute' ?: 6) as int

        DefaultHttpClient httpClient = new DefaultHttpClient(cm)

        HttpParams params = new BasicHttpParams()

        // A configured 0 is falsy and becomes 5000 ms rather than an unlimited timeout; the same
        // holds for the read timeout.
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, (configuration.'http.connectionTimeout' ?: 5000) as int)
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, (configuration.'http.readTimeout' ?: 5000) as int)
        params.setIntParameter(ClientPNames.MAX_REDIRECTS, (configuration.'http.maxRedirects' ?: 10) as int)

        // The new params object replaces the client's params, so only the three values set above
        // are in it.
        httpClient.params = params

        // With the default count of 0 no request is retried, and false stops retrying of requests
        // already sent.
        httpClient.httpRequestRetryHandler = new DefaultHttpRequestRetryHandler( (configuration.'http.retryCount' ?: 0) as int, false)

        httpClient.redirectStrategy = new ReEncodingRedirectStrategy()

        // Remove these default request interceptors from the client.
        [RequestExpectContinue, RequestClientConnControl, RequestAuthCache, RequestTargetAuthentication, RequestProxyAuthentication].each {
            httpClient.removeRequestInterceptorByClass(it)
        }

        TimingInterceptor timingInterceptor = new TimingInterceptor()
        GZIPInterceptor gzipInterceptor = new GZIPInterceptor()

        // Interceptors run in the order they are added, so gzip handling is placed before timing
        // in both the request and response chains.
        httpClient.with {
            addRequestInterceptor(gzipInterceptor)
            addResponseInterceptor(gzipInterceptor)
            addRequestInterceptor(timingInterceptor)
            addResponseInterceptor(timingInterceptor)
            addResponseInterceptor new RedirectHttpResponseInterceptor()
        }

        return httpClient
    }

    Scheme createNonValidatingSSLScheme() {
        // Registering 'https' on port 443 replaces the system default https scheme with one built
        // on the system SSL socket factory.
        return new Scheme('https', 443, SSLSocketFactory.getSystemSocketFactory())
    }

}
