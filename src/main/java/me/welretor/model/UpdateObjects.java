/*
 * Read-only once Gson fills it from the server's configuration. mController decides whether
 * mTopicId names a list or a list group, so the two fields must be read together; description and
 * icon are passed through unchanged.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One "I'm at ..." button of the status update screen: a list (controller "Topics") or a list
 * group (controller "Subjects") to tag the update with one of its items.
 */
public class UpdateObjects implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Description")
    private String mDescription;
    /** The list id, or the list group id for "Subjects". */
    @SerializedName("TopicId")
    private String mTopicId;
    @SerializedName("Controller")
    private String mController;
    @SerializedName("Icon")
    private String mIcon;

    public String getDescription() {
        return mDescription;
    }

    public String getTopicId() {
        return mTopicId;
    }

    public String getController() {
        return mController;
    }

    public String getIcon() {
        return mIcon;
    }
}
