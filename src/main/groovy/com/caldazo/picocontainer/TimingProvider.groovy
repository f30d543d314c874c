/*
 * Supplies a new Timing on each provide call and, as the lifecycle strategy, logs each stopped
 * component's string form at shutdown.
 */
package com.caldazo.picocontainer

import com.caldazo.util.Timing

import org.picocontainer.injectors.Provider
import org.picocontainer.lifecycle.NullLifecycleStrategy
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Injects {@link Timing}, logs on shutdown. 
 */
class TimingProvider extends NullLifecycleStrategy implements Provider {

  private static final long serialVersionUID = 1L

  private static final transient Logger log = LoggerFactory.getLogger(TimingProvider)

  boolean hasLifecycle(Class<?> type) {
    true
  }

  void stop(Object component) {
    String s = component as String
    // Null or empty strings fail Groovy truth, so nothing is logged for them.
    if (s) {
      log.info(s)
    }
  }

  Timing provide() {
    new Timing()
  }
  
}
