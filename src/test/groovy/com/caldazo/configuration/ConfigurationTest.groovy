/*
 * Checks that BaseConfiguration loads a key's properties from the classpath and fills in ${...}
 * references unless told not to, and that starting Log4jConfiguration sets up log4j's root logger.
 */
package com.caldazo.configuration

import org.apache.log4j.ConsoleAppender
import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.log4j.Logger
import org.junit.Test

class ConfigurationTest {

    @Test
    void loadsPropertiesFromTheClasspathWithSubstitution() {
        BaseConfiguration configuration = new BaseConfiguration('x')
        assert configuration.message == 'hello world'
        assert configuration.key == 'x'
        // A false second argument turns substitution off, so the raw placeholder stays.
        assert new BaseConfiguration('x', false).message == '${greeting} world'
    }

    @Test
    void log4jConfigurationConfiguresLog4jFromItsProperties() {
        // Resetting first removes every appender, so the checks below pass only if start()
        // configured log4j itself.
        LogManager.resetConfiguration()
        assert !Logger.rootLogger.allAppenders.hasMoreElements()
        new Log4jConfiguration().start()
        assert Logger.rootLogger.level == Level.INFO
        assert Logger.rootLogger.getAppender('console') instanceof ConsoleAppender
    }

}
