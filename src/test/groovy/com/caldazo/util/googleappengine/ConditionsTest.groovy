/*
 * Checks that off App Engine, with its runtime property unset, only the
 * NotOnGoogleAppEngineOrDevserver condition matches.
 */
package com.caldazo.util.googleappengine

import org.junit.Test

class ConditionsTest {

    @Test
    void onlyTheNotConditionMatchesOffAppEngine() {
        assert System.getProperty('com.google.appengine.runtime.environment') == null
        assert !new OnGoogleAppEngine().matches(null, null)
        assert !new OnGoogleAppEngineOrDevserver().matches(null, null)
        assert new NotOnGoogleAppEngineOrDevserver().matches(null, null)
    }

}
