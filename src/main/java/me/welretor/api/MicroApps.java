/*
 * Constant names are the values matched when an entry is read, so renaming a constant changes
 * which configured entries it matches.
 */
package me.welretor.api;

/**
 * The kind of screen a grid (tab) entry of the event configuration opens; read by Gson from the
 * entry's MicroAppsProperty. A name the app does not know reads as null.
 */
public enum MicroApps {
    ACTIVITYFEED,
    NOTIFICATIONS,
    MORE_MENU,
    /** A web page; its MicroAppsProperty query parameters say how to show it. */
    WEB,
    /** A native screen reached through the entry's dd:// route. */
    NATIVE
}
