package com.caldazo.util.googleappengine;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches if the Google App Engine runtime environment is set, in production or on the devserver.
 * 
 *
 */
public final class OnGoogleAppEngineOrDevserver implements Condition {

    /**
     * Any value, even an empty one, counts as present; read once when the class loads.
     */
    public static final boolean CONDITION = System.getProperty("com.google.appengine.runtime.environment") != null;
    
    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
        return CONDITION;
    }
}
