package com.caldazo.configuration;

import java.util.Map;

/**
 * Configuration info.
 *
 */
public interface Configuration extends Map<String, String> {

}
