package com.caldazo.wro4j;

import ro.isdc.wro.extensions.manager.standalone.GoogleStandaloneManagerFactory;
import ro.isdc.wro.model.resource.support.naming.DefaultHashEncoderNamingStrategy;

/**
 * A {@link ro.isdc.wro.extensions.manager.standalone.GoogleStandaloneManagerFactory}
 * that uses a {@link ro.isdc.wro.model.resource.support.naming.DefaultHashEncoderNamingStrategy}
 * as its naming strategy.
 */
public class RenamingManagerFactory extends GoogleStandaloneManagerFactory {

  /**
   * Creates new instance of {@link RenamingManagerFactory}
   */
  public RenamingManagerFactory() {
    // Set in the constructor, so every instance uses this strategy in place of the one the
    // superclass would otherwise supply.
    setNamingStrategy(new DefaultHashEncoderNamingStrategy());
  }

}
