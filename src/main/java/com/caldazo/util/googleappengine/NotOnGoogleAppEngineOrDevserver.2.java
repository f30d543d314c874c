package com.caldazo.util.googleappengine;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Complement to {@link OnGoogleAppEngineOrDevserver} and matches if the Google App Engine is <strong>NOT</strong> around or loaded.
 * 
 *
 */
public final class NotOnGoogleAppEngineOrDevserver implements Condition {
    
    /**
     * Read once at class load, so later property changes are ignored; always the negation of
     * OnGoogleAppEngineOrDevserver.CONDITION.
     */
    public static final boolean CONDITION = System.getProperty("com.google.appengine.runtime.environment") == null;

    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
        return CONDITION;
    }
}
