/*
 * Holds two precompiled regular expressions and two helpers that report whether a whole string
 * matches one of them.
 */
package com.galsario.streamer.utils;

import java.util.regex.Pattern;

public class InputPatterns {
    /**
     * Requires 8 to 20 characters with at least one digit and one ASCII letter.
     */
    public static final Pattern NAME_PATTERN    =Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z]).{8,20}$");
    public static final Pattern PASSWORD_PATTERN=Pattern.compile("^[^<>,;:\"*+=|?\\\\]{1,64}+$");

    public static boolean isValidName(String name){
        if(PASSWORD_PATTERN.matcher(name).matches()) return true;
        return false;
    }

    public static boolean isValidPassword(String password){
        if(NAME_PATTERN.matcher(password).matches()) return true;
        return false;
    }
}
