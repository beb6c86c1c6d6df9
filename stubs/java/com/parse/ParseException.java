// Stand-in for the Parse Android SDK (com.parse.ParseException): the error a Parse callback receives.
package com.parse;

public class ParseException extends Exception {
    /**
     * Carries only a message, unlike the Parse SDK's ParseException, which also has an error code
     * (getCode).
     */
    public ParseException(String message) {
        super(message);
    }
}
