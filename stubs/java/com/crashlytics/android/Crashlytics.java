// Stand-in for the Crashlytics kit (com.crashlytics.android): a plain local record of the user
// identifier. Nothing is collected or sent.
package com.crashlytics.android;

public class Crashlytics {
    private static volatile String userIdentifier;

    public Crashlytics() {
    }

    /** Keeps the identifier trimmed and cut to at most 1024 characters; null stays null. */
    public static void setUserIdentifier(String identifier) {
        String sanitized = identifier == null ? null : identifier.trim();
        if (sanitized != null && sanitized.length() > 1024) {
            sanitized = sanitized.substring(0, 1024);
        }
        // The identifier is kept only in this field here; the Crashlytics kit attaches it to the
        // crash reports it sends.
        userIdentifier = sanitized;
    }
}
