// Stand-in for Google Play services' advertising-id client (the real one isn't served here):
// gives this device one random advertising id for the life of the process, with ad tracking allowed.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public final class AdvertisingIdClient {

    private static Info info;

    private AdvertisingIdClient() {
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) throws Exception {
        if (info == null) {
            info = new Info(UUID.randomUUID().toString(), false);
        }
        return info;
    }

    public static final class Info {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        private Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
