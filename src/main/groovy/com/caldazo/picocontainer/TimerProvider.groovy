/*
 * Supplies daemon Timers named "Timer" to a PicoContainer and cancels each when the container
 * stops.
 */
package com.caldazo.picocontainer

import java.util.Timer

import org.picocontainer.injectors.Provider
import org.picocontainer.lifecycle.NullLifecycleStrategy

/**
 * Provides {@link Timer} instances.
 */
class TimerProvider extends NullLifecycleStrategy implements Provider {

	private static final long serialVersionUID = 0L

	@Override
	void stop(component) {
		// The null-safe call lets stop pass over a null component.
		component?.cancel()
	}

	@Override
	boolean hasLifecycle(Class<?> type) { true }

	/**
	 * @return a {@link Timer}.
	 */
	Timer provide() {
		new Timer("Timer", true)
	}

}
