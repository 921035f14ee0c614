/*
 * A write-only request body: setters fill it and Gson serializes it under the SerializedName keys.
 * No getters exist, so nothing in this class reads it back.
 */
package me.welretor.api.model.v2.requests;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.welretor.model.Item;

/** A status update (check-in): text, tagged item, share flags, photos to be uploaded after it. */
public class CheckinPost {
    @SerializedName("Notes")
    private String mNotes;
    @SerializedName("Target")
    private Item mTarget;
    /**
     * The share flags are primitives, so any flag that is never set goes out as false.
     */
    @SerializedName("PostToFacebook")
    private boolean mPostToFacebook;
    @SerializedName("PostToTwitter")
    private boolean mPostToTwitter;
    @SerializedName("PostToLinkedIn")
    private boolean mPostToLinkedIn;
    @SerializedName("Notify")
    private boolean mNotify;
    /**
     * Notes, Target and MetadataTags stay null until set; if written with the V2 Gson, which
     * serializes nulls, they go out as JSON null.
     */
    @SerializedName("MetadataTags")
    private List<String> mMetadataTags;
    /**
     * Stays 0 when setExpectedImageCount is never called.
     */
    @SerializedName("ExpectedImageCount")
    private int mExpectedImageCount;

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public void setTarget(Item target) {
        mTarget = target;
    }

    public void setPostToFacebook(boolean postToFacebook) {
        mPostToFacebook = postToFacebook;
    }

    public void setPostToTwitter(boolean postToTwitter) {
        mPostToTwitter = postToTwitter;
    }

    public void setPostToLinkedIn(boolean postToLinkedIn) {
        mPostToLinkedIn = postToLinkedIn;
    }

    public void setNotify(boolean notify) {
        mNotify = notify;
    }

    public void setMetadataTags(List<String> metadataTags) {
        mMetadataTags = metadataTags;
    }

    public void setExpectedImageCount(int expectedImageCount) {
        mExpectedImageCount = expectedImageCount;
    }
}
