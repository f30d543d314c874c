/*
 * Servlet listener that hands context and session teardown to PWRServletContainerListener but
 * discards any RuntimeException it throws, so shutdown continues quietly.
 */
package com.caldazo.picocontainer

import javax.servlet.ServletContextEvent
import javax.servlet.http.HttpSessionEvent

import org.picocontainer.web.remoting.PWRServletContainerListener

/**
 * Subclasses {@code PWRServletContainerListener} and eats
 * {@link java.lang.RuntimeException}s thrown when the context or a
 * session is destroyed.
 */
class QuietPWRServletContainerListener extends PWRServletContainerListener {

	private static final long serialVersionUID = 2750813660141983903L

	@Override
	void contextDestroyed(final ServletContextEvent event) {
		// Swallowing here keeps a failed teardown from reaching the servlet container, and the
		// exception is not logged.
		try {
			super.contextDestroyed(event)
		} catch (final RuntimeException ex) {
		}
	}

	@Override
	void sessionDestroyed(final HttpSessionEvent event) {
		try {
			super.sessionDestroyed(event)
		} catch (final RuntimeException ex) {
		}
	}
}
