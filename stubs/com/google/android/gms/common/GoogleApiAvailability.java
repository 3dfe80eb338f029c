// Stand-in for Play services' GoogleApiAvailability (served nowhere): the stand-ins in stubs/ are present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 is ConnectionResult.SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        // Always 0 here, on any device; Play services' own check can report the services missing
        // or outdated.
        return 0;
    }
}
