package com.caldazo.util.googleappengine;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches if the Google App Engine runtime environment is set <strong>and</strong> it is running in production mode.
 * 
 *
 */
public final class OnGoogleAppEngine implements Condition {

    /**
     * StringUtils.equals is null-safe, so a missing property gives false; any other value, or
     * different case, also gives false.
     */
    public static final boolean CONDITION = StringUtils.equals(System.getProperty("com.google.appengine.runtime.environment"), "Production");
    
    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
        return CONDITION;
    }
}
