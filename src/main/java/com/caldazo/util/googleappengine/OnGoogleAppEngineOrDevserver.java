package com.caldazo.util.googleappengine;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * A {@link Condition} which only matches when run on Google App Engine's live
 * environment or the local development server.
 *
 * @see NotOnGoogleAppEngineOrDevserver
 * @see OnGoogleAppEngine
 */
public final class OnGoogleAppEngineOrDevserver implements Condition {

  /**
   * Any value of the property counts, not only "Production"; this is always the negation of
   * NotOnGoogleAppEngineOrDevserver.CONDITION.
   */
  public static final boolean CONDITION = System.getProperty("com.google.appengine.runtime.environment") != null;

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return CONDITION;
  }

}
