package com.galsario.fulong.json;

/**
 * Data of an API answer that callers only hand on whole; its fields are not read here.
 */
public class FulongUPreferenceJson {
}
