package com.caldazo.util.googleappengine;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * A {@link Condition} which only matches if not run on Google App Engine's live
 * environment or the local development server.
 *
 * @see OnGoogleAppEngine
 * @see OnGoogleAppEngineOrDevserver
 */
public final class NotOnGoogleAppEngineOrDevserver implements Condition {

  /**
   * Read once when the class loads, so later property changes are ignored; true only when the
   * property is entirely absent.
   */
  public static final boolean CONDITION = System.getProperty("com.google.appengine.runtime.environment") == null;

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return CONDITION;
  }

}
