// Stand-in for the Parse Android SDK (com.parse.Parse): keeps the configuration and the application
// context; talks to no server.
package com.parse;

import android.content.Context;

public final class Parse {
    static Context applicationContext;
    static Configuration configuration;

    private Parse() {}

    /** Remembers the configuration; the installation is then read from the device. */
    public static void initialize(Configuration configuration) {
        // Only stores the configuration and its context, whereas the Parse SDK also sets up its
        // HTTP client here; the application id, client key and server are never read in this stub.
        Parse.configuration = configuration;
        Parse.applicationContext = configuration.context;
        ParseInstallation.currentInstallation = null;
    }

    public static final class Configuration {
        final Context context;
        final String applicationId;
        final String clientKey;
        final String server;

        private Configuration(Builder builder) {
            context = builder.context;
            applicationId = builder.applicationId;
            clientKey = builder.clientKey;
            server = builder.server;
        }

        public static final class Builder {
            private final Context context;
            private String applicationId;
            private String clientKey;
            private String server;

            public Builder(Context context) {
                this.context = context.getApplicationContext();
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder clientKey(String clientKey) {
                this.clientKey = clientKey;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
