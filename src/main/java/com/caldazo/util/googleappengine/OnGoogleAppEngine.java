package com.caldazo.util.googleappengine;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * A {@link Condition} which only matches when run on Google App Engine's live
 * environment.
 *
 * @see NotOnGoogleAppEngineOrDevserver
 * @see OnGoogleAppEngineOrDevserver
 */
public final class OnGoogleAppEngine implements Condition {

  /**
   * StringUtils.equals is null-safe, so a missing property gives false; any value other than
   * exactly "Production" also gives false.
   */
  public static final boolean CONDITION = StringUtils.equals(System.getProperty("com.google.appengine.runtime.environment"), "Production");

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    return CONDITION;
  }

}
