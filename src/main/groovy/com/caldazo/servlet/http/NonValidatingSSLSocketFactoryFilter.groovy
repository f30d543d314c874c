/*
 * Swaps the process-wide default socket factory of HttpsURLConnection for the filter's lifetime.
 * init saves the current default and installs a NonValidatingSSLSocketFactory, doFilter passes
 * each request on unchanged, and destroy puts the saved factory back. The default is static, so
 * the swap reaches every later connection in the JVM that relies on it, not only this
 * application's requests.
 */
package com.caldazo.servlet.http

import com.caldazo.net.NonValidatingSSLSocketFactory

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletException
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Sets the {@link HttpsURLConnection} default {@link SSLSocketFactory} to a
 * {@link NonValidatingSSLSocketFactory} and restores the previous one on destroy.
 * <b>DO NOT USE THIS IN PRODUCTION ENVIRONMENTS.</b>
 */
class NonValidatingSSLSocketFactoryFilter implements Filter {

  /**
   * Written by init and read by destroy, so init must run first for a real factory to be restored.
   */
  SSLSocketFactory oldFactory

  private static final transient Logger log = LoggerFactory.getLogger(NonValidatingSSLSocketFactoryFilter)

  @Override
  void init(FilterConfig filterConfig) throws ServletException {
    // Read before the replacement, otherwise the original default would be lost.
    oldFactory = HttpsURLConnection.defaultSSLSocketFactory
    HttpsURLConnection.defaultSSLSocketFactory = new NonValidatingSSLSocketFactory()
    log.info('replaced HttpsURLConnection#defaultSSLSocketFactory')
  }

  @Override
  void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
    chain.doFilter(request, response)
  }

  @Override
  void destroy() {
    HttpsURLConnection.defaultSSLSocketFactory = oldFactory
    log.info('restored HttpsURLConnection#defaultSSLSocketFactory')
  }

}
