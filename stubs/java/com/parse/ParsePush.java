// Stand-in for the Parse Android SDK (com.parse.ParsePush): channel subscriptions change the
// installation's channels on the device; the callback runs afterwards on the main thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;

public final class ParsePush {
    private ParsePush() {}

    public static void subscribeInBackground(String channel, SaveCallback callback) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        synchronized (installation) {
            if (!installation.channels.contains(channel)) {
                installation.channels.add(channel);
            }
        }
        saveAndCallBack(installation, callback);
    }

    public static void unsubscribeInBackground(String channel, SaveCallback callback) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        synchronized (installation) {
            installation.channels.remove(channel);
        }
        saveAndCallBack(installation, callback);
    }

    private static void saveAndCallBack(ParseInstallation installation, SaveCallback callback) {
        installation.saveInBackground();
        // Always passes null here; the Parse SDK passes a ParseException when saving fails.
        new Handler(Looper.getMainLooper()).post(() -> callback.done(null));
    }
}
