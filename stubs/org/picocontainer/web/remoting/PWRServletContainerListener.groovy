/*
 * Stand-in for picocontainer-web-remoting's PWRServletContainerListener, which no registry here
 * serves. It keeps only the container lifecycle: an application container in the ServletContext
 * and a child container per session (not registered with its parent, so each stops on its own),
 * each made and started when created and stopped and disposed when destroyed. No remoting.
 */
package org.picocontainer.web.remoting

import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.http.HttpSessionEvent
import javax.servlet.http.HttpSessionListener

import org.picocontainer.DefaultPicoContainer
import org.picocontainer.MutablePicoContainer

class PWRServletContainerListener implements ServletContextListener, HttpSessionListener, Serializable {

	static final String APPLICATION_CONTAINER = PWRServletContainerListener.name + '.applicationContainer'

	static final String SESSION_CONTAINER = PWRServletContainerListener.name + '.sessionContainer'

	void contextInitialized(ServletContextEvent event) {
		MutablePicoContainer container = new DefaultPicoContainer()
		container.start()
		event.servletContext.setAttribute(APPLICATION_CONTAINER, container)
	}

	void sessionCreated(HttpSessionEvent event) {
		MutablePicoContainer parent = event.session.servletContext.getAttribute(APPLICATION_CONTAINER) as MutablePicoContainer
		MutablePicoContainer container = new DefaultPicoContainer(parent)
		container.start()
		event.session.setAttribute(SESSION_CONTAINER, container)
	}

	void sessionDestroyed(HttpSessionEvent event) {
		stopAndDispose(event.session.getAttribute(SESSION_CONTAINER) as MutablePicoContainer)
	}

	void contextDestroyed(ServletContextEvent event) {
		stopAndDispose(event.servletContext.getAttribute(APPLICATION_CONTAINER) as MutablePicoContainer)
	}

	private static void stopAndDispose(MutablePicoContainer container) {
		container.stop()
		container.dispose()
	}

}
