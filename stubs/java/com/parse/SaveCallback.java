// Stand-in for the Parse Android SDK (com.parse.SaveCallback): called once a save has finished.
package com.parse;

public interface SaveCallback {
    /** Receives null on success, the error otherwise. */
    void done(ParseException e);
}
