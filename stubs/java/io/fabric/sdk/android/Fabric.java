// Stand-in for the Fabric SDK (io.fabric.sdk.android): only Fabric.with, which starts nothing.
// The kits passed in (here a Crashlytics stand-in) work on their own.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        // The context and kits are ignored here; the real Fabric.with initializes each kit passed
        // to it on the first call.
        return INSTANCE;
    }
}
