package com.caldazo.util

/** To time stuff.  In an unsynchronized way.  Deal with it.  */
class Timing {

  /**
   * Start of the current interval; each recorded step resets it, so every entry measures the time
   * since the previous step.
   */
  long then = System.nanoTime()
  @Lazy StringBuilder b = new StringBuilder()

  String toString() { b.length() == 0 ? '' : b }

  /**
   * Any unknown method records the milliseconds passed since the last step under the method's name.
   * The closure is also registered on the metaclass, so later calls don't come through here.
   */
  def methodMissing(String methodName, args) {
    // Rounds to hundredths of a millisecond, so 1,234,567 ns becomes 1.23 ms. Negative intervals
    // become zero. It returns the instance so steps can be chained.
    def logTiming = {
      long now = System.nanoTime()
      double diff = Math.max(0d, Math.round((now - delegate.then) / 10000d) / 100d)
      if (delegate.b.length()) delegate.b << ', '
      delegate.b << methodName << ': ' << diff << ' ms'
      delegate.then = now
      delegate
    }
    // Registering the closure on the class metaclass affects all Timing instances.
    Timing.metaClass[methodName] = logTiming
    logTiming()
  }

}
