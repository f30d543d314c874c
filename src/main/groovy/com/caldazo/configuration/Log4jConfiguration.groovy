/*
 * Configures Log4J when the container starts, passing a BaseConfiguration named log4j as
 * Properties; stopping does nothing.
 */
package com.caldazo.configuration

import org.apache.log4j.PropertyConfigurator
import org.picocontainer.Startable

/**
 * Log4J PropertyConfigurator integration.
 *
 */
class Log4jConfiguration implements Startable {

	void start() {
		PropertyConfigurator.configure(new BaseConfiguration("log4j") as Properties)
	}

	void stop() {
	}

}
