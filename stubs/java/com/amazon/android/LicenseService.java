package com.amazon.android;

import android.app.Activity;

/**
 * Stand-in for the app store's licence service, which is not here. It always refuses.
 */
final class LicenseService {
    private LicenseService() {
    }

    /**
     * @return Whether the app store holds a licence for this app: never, here.
     */
    static boolean isLicensed(Activity activity) {
        return false;
    }
}
