package me.welretor.model;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A parsed route (dd://host/id?query, http(s) URL): its type, ids and query parameters. */
public class Route {

    public enum RouteType {
        DD_WEB, REACT, WEB, DIGITAL_ATTENDEE_BADGE, SHOWUP, HASHTAG, TOPIC, PROFILE, AGENDA, FRIENDS,
        ACTIVITY_FEED, UPDATE, POLL, ITEM, ACTIVITY, CHECKIN, TOPICINFO, FAVORITES, CHANNELS, MESSAGES,
        LEADERBOARD, ABOUT, SURVEY, MEETINGS, MAP, ERROR, PHOTOFEED, QRCODESCANNER, LEADS, USERS, LEAVE_EVENT
    }

    private RouteType mType;
    private String mItemId;
    private String mRoomId;
    private String mMeetingId;
    private String mSurveyId;
    /**
     * Final and filled in place, so getQueryParameters hands out this live map.
     */
    private final Map<String, String> mQueryParameters = new HashMap<>();

    public RouteType getType() {
        return mType;
    }

    public void setType(RouteType type) {
        mType = type;
    }

    /**
     * The type for a dd:// host: the type's name in any case, with or without its underscores
     * ("activityfeed", "leave_event"), plus "extensions" for REACT and "web" for DD_WEB. An unknown
     * host leaves the type unset.
     */
    public void setType(String host) {
        // The host must not be null. Locale.US keeps lower-casing independent of the device
        // language; "Leave_Event" becomes "leaveevent".
        String name = host.toLowerCase(Locale.US).replace("_", "");
        // These aliases are checked first, so a host of "web" yields DD_WEB and never WEB, while
        // "react" still reaches REACT through the loop.
        if ("extensions".equals(name)) {
            mType = RouteType.REACT;
        } else if ("web".equals(name)) {
            mType = RouteType.DD_WEB;
        } else {
            // Names stay distinct once underscores are removed, so at most one constant matches;
            // with no match mType keeps whatever it held before.
            for (RouteType type : RouteType.values()) {
                if (type.name().toLowerCase(Locale.US).replace("_", "").equals(name)) {
                    mType = type;
                }
            }
        }
    }

    public Map<String, String> getQueryParameters() {
        return mQueryParameters;
    }

    /** Copies the URI's query parameters (none for an opaque URI such as mailto:). */
    public void setQueryParameters(Uri uri) {
        // Cleared first so a reused Route drops the parameters of the previous URI.
        mQueryParameters.clear();
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                // When a name repeats in the query, getQueryParameter returns only its first
                // value, decoded.
                mQueryParameters.put(name, uri.getQueryParameter(name));
            }
        }
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    public String getMeetingId() {
        return mMeetingId;
    }

    public void setMeetingId(String meetingId) {
        mMeetingId = meetingId;
    }

    public String getSurveyId() {
        return mSurveyId;
    }

    public void setSurveyId(String surveyId) {
        mSurveyId = surveyId;
    }
}
