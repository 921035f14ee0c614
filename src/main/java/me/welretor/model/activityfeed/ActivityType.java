/*
 * Gson matches constants by exact name, so renaming one turns that server value into UNKNOWN;
 * UNKNOWN is also the name written for such rows.
 */
package me.welretor.model.activityfeed;

/**
 * Kind of an activity-feed entry, named as the server sends it. A type this app does not know is
 * read as UNKNOWN (see ActivityFeedItem.getType), and such entries are not shown.
 */
public enum ActivityType {
    CHECKIN,
    PHOTO,
    RATING,
    COMMENT,
    FOLLOW,
    BADGE,
    POLL,
    SURVEY,
    ANNOUNCEMENT,
    UNKNOWN
}
