/*
 * Checks that RenamingManagerFactory's naming strategy adds a 40-hex-digit hash of the content to
 * the base name, so different content gives a different name.
 */
package com.caldazo.wro4j

import org.junit.Test

import ro.isdc.wro.config.Context
import ro.isdc.wro.manager.factory.standalone.InjectableContextAwareManagerFactory
import ro.isdc.wro.manager.factory.standalone.StandaloneContext

class RenamingManagerFactoryTest {

    @Test
    void namesOutputByItsContentHash() {
        // wro4j needs a Context on this thread before the factory initializes, and unset at the
        // end clears it again.
        Context.set(Context.standaloneContext())
        def factory = new InjectableContextAwareManagerFactory(new RenamingManagerFactory())
        factory.initialize(new StandaloneContext(wroFile: new File('example/wro.xml'), contextFolder: new File('example')))
        def naming = factory.create().namingStrategy
        String name = naming.rename('example.js', new ByteArrayInputStream('a'.bytes))
        assert name ==~ /example-[0-9a-f]{40}\.js/
        assert name != naming.rename('example.js', new ByteArrayInputStream('b'.bytes))
        Context.unset()
    }

}
