/*
 * Copies a User into a flat object that Gson can serialize. Every text field is non-null, set to
 * an empty string when the user lacks it, and the group ids are converted from strings to
 * integers. ReactSDKImpl.getCurrentUser turns it into the JSON handed to React.
 */
package me.welretor.external;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import me.welretor.model.User;

/**
 * Maps a {@link me.welretor.model.User} to a serializable object, with empty strings in place of null values.
 */
public class WebUser {

    private String userId;
    private String firstName;
    private String lastName;
    private String imageUrl;
    private String title;
    private String company;
    private String userIdentifierId;

    /**
     * These explicit names fix three JSON keys whatever field naming the parser uses. The other
     * fields are keyed from their field names under the parser's own policy.
     */
    @SerializedName("EmailAddress")
    private String emailAddress;

    @SerializedName("UserGroups")
    private List<Integer> userGroups;

    @SerializedName("LinkedInId")
    private String linkedInId;

    /**
     * The user argument must not be null. Every string the getters return is passed through
     * getEmptyStringIfNull.
     */
    public WebUser(User user) {
        this.userId = getEmptyStringIfNull(user.getId());
        this.firstName = getEmptyStringIfNull(user.getFirstName());
        this.lastName = getEmptyStringIfNull(user.getLastName());
        this.company = getEmptyStringIfNull(user.getCompany());
        this.title = getEmptyStringIfNull(user.getTitle());
        this.imageUrl = getEmptyStringIfNull(user.getImageUrl());
        this.userIdentifierId = getEmptyStringIfNull(user.getUserIdentifierId());

        this.emailAddress = getEmptyStringIfNull(user.getEmailAddress());

        // The list always exists, empty when the user has no groups. Ids are parsed one at a time,
        // so ["3", "x", "7"] becomes [3, 7].
        this.userGroups = new ArrayList<>();
        if (user.getUserGroups() != null)
            for (String groupId : user.getUserGroups()) {
                try {
                    this.userGroups.add(Integer.parseInt(groupId));
                } catch (NumberFormatException e) {
                    // non-numeric group ids are skipped
                }
            }

        this.linkedInId = getEmptyStringIfNull(user.getLinkedInId());
    }

    private String getEmptyStringIfNull(String str) {
        return str == null ? "" : str;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public List<Integer> getUserGroups() {
        return userGroups;
    }

    public String getLinkedInId() {
        return linkedInId;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Returns the same value as getUserId.
     */
    public String getId() {
        return userId;
    }

    public String getUserIdentifierId() {
        return  userIdentifierId;
    }
}
