// Stand-in for the Parse Android SDK (com.parse.ParseInstallation): the installation (a UUID id and
// its push channels) is kept on the device in SharedPreferences, so the id stays stable across
// restarts; nothing is sent to a server.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ParseInstallation {
    private static final String PREFERENCES_NAME = "com.parse.installation";
    private static final String KEY_INSTALLATION_ID = "installationId";
    private static final String KEY_CHANNELS = "channels";

    static ParseInstallation currentInstallation;

    private final SharedPreferences preferences;
    private final String installationId;
    final List<String> channels = new ArrayList<>();

    private ParseInstallation(SharedPreferences preferences) {
        this.preferences = preferences;
        String storedId = preferences.getString(KEY_INSTALLATION_ID, null);
        installationId = storedId != null ? storedId : UUID.randomUUID().toString();
        try {
            JSONArray storedChannels = new JSONArray(preferences.getString(KEY_CHANNELS, "[]"));
            for (int i = 0; i < storedChannels.length(); i++) {
                channels.add(storedChannels.getString(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The installation of this device; Parse.initialize must have run. */
    public static synchronized ParseInstallation getCurrentInstallation() {
        if (Parse.applicationContext == null) {
            throw new IllegalStateException("Parse.initialize(...) has not been called");
        }
        if (currentInstallation == null) {
            currentInstallation = new ParseInstallation(
                Parse.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
        }
        return currentInstallation;
    }

    public String getInstallationId() {
        return installationId;
    }

    /** Only "channels" is kept; any other key has no value. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getList(String key) {
        return KEY_CHANNELS.equals(key) ? (List<T>) new ArrayList<>(channels) : null;
    }

    /** Stores the id and the channels on the device (written asynchronously). */
    public synchronized void saveInBackground() {
        // Returns nothing here, unlike the Parse SDK, whose saveInBackground returns a Task to
        // wait on.
        preferences.edit()
            .putString(KEY_INSTALLATION_ID, installationId)
            .putString(KEY_CHANNELS, new JSONArray(channels).toString())
            .apply();
    }
}
