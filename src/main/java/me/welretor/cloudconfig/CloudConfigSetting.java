/*
 * Maps each setting to the exact key string used in the event configuration. Callers read it
 * through getKey and never spell the key themselves.
 */
package me.welretor.cloudconfig;

/**
 * Settings of the event configuration, each under the name the configuration gives it.
 */
public enum CloudConfigSetting {
    /** Java regex that picks the badge fields out of a scanned code. */
    BADGE_SCAN_PARSE_EXPRESSION("BadgeScanParseExpression"),
    /** Comma-separated field names (id, firstname, lastname, email, title, company) for the regex groups, in order. */
    BADGE_SCAN_PARSE_GROUPS("BadgeScanParseGroups"),
    /** "true" when bookmarked sessions get reminder alarms. */
    SESSION_NOTIFICATIONS_ENABLED("SessionNotificationsEnabled"),
    /** URL of the React bundle of the activity cards; the app's default when unset. */
    REACT_ACTIVITY_CARD_URL("ReactActivityCardUrl"),
    /** Users may bookmark items. */
    FAVORITES_ENABLED("FavoritesEnabled"),
    /** Users may rate items (on unless the event turns it off). */
    ENABLE_RATINGS("EnableRatings"),
    /** Social networks the event offers, e.g. "LinkedInPlugin". */
    SOCIAL_NETWORKS("SocialNetworks"),
    /** "true" when the profile may be filled from LinkedIn. */
    ENABLE_LINKEDIN_PROFILE_IMPORT("EnableLinkedInProfileImport"),
    /** Profile fields required besides the names, e.g. "Company,Title". */
    REQUIRED_FIELDS_FOR_REGISTRATION("RequiredFieldsForRegistration");

    /**
     * Fixed at construction; the constant's own Java name is never used as the key.
     */
    private final String mKey;

    CloudConfigSetting(String key) {
        mKey = key;
    }

    /** The setting's name in the event configuration. */
    public String getKey() {
        // Example: FAVORITES_ENABLED.getKey() returns "FavoritesEnabled".
        return mKey;
    }
}
