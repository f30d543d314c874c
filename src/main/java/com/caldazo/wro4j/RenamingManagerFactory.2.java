package com.caldazo.wro4j;

import ro.isdc.wro.extensions.manager.standalone.GoogleStandaloneManagerFactory;
import ro.isdc.wro.model.resource.support.naming.DefaultHashEncoderNamingStrategy;

/**
 * A wro4j manager factory that utilizes the {@link DefaultHashEncoderNamingStrategy} for renaming.
 * 
 *
 */
public class RenamingManagerFactory extends GoogleStandaloneManagerFactory {
    /**
     * Constructor.
     */
    public RenamingManagerFactory() {
        super();
        // Runs after super() finishes, so this strategy is the one the factory holds once
        // construction ends.
        setNamingStrategy(new DefaultHashEncoderNamingStrategy());
    }
}
