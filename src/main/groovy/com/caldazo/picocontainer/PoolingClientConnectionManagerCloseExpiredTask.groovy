/*
 * Closes expired HTTP connections periodically: start schedules this task on the Timer, and each
 * run asks the client's connection manager to drop them.
 */
package com.caldazo.picocontainer

import com.caldazo.configuration.Configuration

import groovy.transform.TupleConstructor

import org.apache.http.client.HttpClient
import org.picocontainer.Startable

/**
 * Calls {@code closeExpiredConnections()} on the connection manager of the {@link HttpClient}.
 */
@TupleConstructor
class PoolingClientConnectionManagerCloseExpiredTask extends TimerTask implements Startable {

	Timer timer
	Configuration configuration

	HttpClient httpClient

	@Override
	void run() {
		httpClient?.connectionManager?.closeExpiredConnections()
	}

	void start() {
		// Unset settings fall back to 60000 ms for both the delay and the period.
		timer.schedule(
				this,
				(configuration."http.tasksCloseExpiredDelay" ?: 60000L) as long,
				(configuration."http.tasksCloseExpiredPeriod" ?: 60000L) as long
		)
	}

	void stop() {
	}
}
