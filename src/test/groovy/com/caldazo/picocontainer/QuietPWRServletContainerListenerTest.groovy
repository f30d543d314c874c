/*
 * Checks that QuietPWRServletContainerListener creates and starts an application container and a
 * session container and stops and disposes them, and that a second destroy passes silently where
 * PWRServletContainerListener throws. The servlet context and the session are maps coerced to
 * interfaces, so only the attribute methods and the session's getServletContext answer.
 */
package com.caldazo.picocontainer

import javax.servlet.ServletContext
import javax.servlet.ServletContextEvent
import javax.servlet.http.HttpSession
import javax.servlet.http.HttpSessionEvent

import org.junit.Test
import org.picocontainer.PicoContainer
import org.picocontainer.web.remoting.PWRServletContainerListener

class QuietPWRServletContainerListenerTest {

    static Map attributesOf(Map attributes, Map more = [:]) {
        // Closures are keyed by method name, and map + more adds or overrides entries; once
        // coerced with as, any method not in the map throws when called.
        [getAttribute: { attributes[it] }, setAttribute: { name, value -> attributes[name] = value }] + more
    }

    @Test
    void destroyingTwiceIsQuiet() {
        Map contextAttributes = [:], sessionAttributes = [:]
        ServletContext context = attributesOf(contextAttributes) as ServletContext
        ServletContextEvent contextEvent = new ServletContextEvent(context)
        HttpSessionEvent sessionEvent = new HttpSessionEvent(attributesOf(sessionAttributes, [getServletContext: { context }]) as HttpSession)
        PWRServletContainerListener plain = new PWRServletContainerListener()
        QuietPWRServletContainerListener quiet = new QuietPWRServletContainerListener()

        quiet.contextInitialized(contextEvent)
        quiet.sessionCreated(sessionEvent)
        // Each attribute map holds a single entry, so its first value is the container the
        // listener stored.
        PicoContainer application = contextAttributes.values().first()
        PicoContainer session = sessionAttributes.values().first()
        assert application.lifecycleState.started && session.lifecycleState.started
        quiet.sessionDestroyed(sessionEvent)
        quiet.contextDestroyed(contextEvent)
        assert application.lifecycleState.disposed && session.lifecycleState.disposed

        // The containers are already disposed, yet the quiet listener must return without an
        // error.
        quiet.sessionDestroyed(sessionEvent)
        quiet.contextDestroyed(contextEvent)
        // The plain listener, given the same disposed containers, must throw a RuntimeException on
        // each call.
        [{ plain.sessionDestroyed(sessionEvent) }, { plain.contextDestroyed(contextEvent) }].each {
            try {
                it()
                assert false
            } catch (RuntimeException expected) {
            }
        }
    }

}
