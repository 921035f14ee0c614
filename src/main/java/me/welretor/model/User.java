/*
 * Holds an event user built in three ways: Gson from server JSON, createUserFromCursor from a
 * user-table row, or createUserForCircularPersonView for an avatar. getContentValuesForUser turns
 * a user back into a row. The password token, profile-setup flag, user name, messaging setting and
 * LinkedIn OAuth flag never go into that row, so a user read back from the table lacks them.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * An event user. Serializable (travels in Intents) and read from the server's JSON.
 */
public class User extends BaseModel {

    /**
     * Serialized users written under another number fail to deserialize, so change it only on
     * purpose.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("UserIdentifierId")
    private String mUserIdentifierId;
    @SerializedName("FirstName")
    private String mFirstName;
    @SerializedName("LastName")
    private String mLastName;
    @SerializedName("Title")
    private String mTitle;
    @SerializedName("Company")
    private String mCompany;
    @SerializedName("ImageUrl")
    private String mImageUrl;
    @SerializedName("EmailAddress")
    private String mEmailAddress;
    @SerializedName("LinkedInId")
    private String mLinkedInId;
    /**
     * Primitive, so 0 when the JSON or the cursor has no score.
     */
    @SerializedName("Score")
    private int mScore;
    /** Signs the event calls of this user (X-Password-Token); sent only when the account is linked. */
    @SerializedName("PasswordToken")
    private String mPasswordToken;
    @SerializedName("ProfileSetup")
    private boolean mProfileSetup;
    @SerializedName("UserGroups")
    private List<String> mUserGroups;
    @SerializedName("UserName")
    private String mUserName;
    /**
     * Boxed so an absent key stays null; isAllowMessaging then reads it as false.
     */
    @SerializedName("AllowMessaging")
    private Boolean mAllowMessaging;
    @SerializedName("OAuthConnectedToLinkedIn")
    private boolean mOAuthConnectedToLinkedIn;

    public User() {
    }

    /**
     * Reads a user row; columns the cursor lacks stay unset.
     */
    public static User createUserFromCursor(Cursor c) {
        // Reads back the columns getContentValuesForUser writes, except user_groups, so
        // mUserGroups stays null here.
        User user = new User();
        user.mId = getString(c, "user_id");
        user.mUserIdentifierId = getString(c, "user_identifier_id");
        user.mFirstName = getString(c, "user_first_name");
        user.mLastName = getString(c, "user_last_name");
        user.mTitle = getString(c, "user_title");
        user.mCompany = getString(c, "user_company");
        user.mImageUrl = getString(c, "user_image_url");
        user.mEmailAddress = getString(c, "user_email");
        user.mLinkedInId = getString(c, "user_linkedin_id");
        // Narrows the long column to int, matching the int that getContentValuesForUser stores.
        user.mScore = (int) getLong(c, "score");
        return user;
    }

    /**
     * A user holding only what an avatar shows.
     */
    public static User createUserForCircularPersonView(String id, String firstName, String lastName,
                                                       String imageUrl, String title) {
        // Every other field keeps its default, such as score 0 and null email.
        User user = new User();
        user.mId = id;
        user.mFirstName = firstName;
        user.mLastName = lastName;
        user.mImageUrl = imageUrl;
        user.mTitle = title;
        return user;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPasswordToken() {
        return mPasswordToken;
    }

    public boolean isProfileSetup() {
        return mProfileSetup;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Row of the user table, score included.
     */
    public static ContentValues getContentValuesForUser(User user) {
        // For answers that carry real scores, such as the leaderboard batch.
        return getContentValuesForUser(user, true);
    }

    /**
     * Row of the user table. Without the score, a partial user (the source of an activity) does
     * not reset the stored leaderboard score.
     */
    public static ContentValues getContentValuesForUser(User user, boolean withScore) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", user.mId);
        cv.put("user_identifier_id", user.mUserIdentifierId);
        cv.put("user_first_name", user.mFirstName);
        cv.put("user_last_name", user.mLastName);
        cv.put("user_title", user.mTitle);
        cv.put("user_company", user.mCompany);
        cv.put("user_image_url", user.mImageUrl);
        cv.put("user_email", user.mEmailAddress);
        cv.put("user_linkedin_id", user.mLinkedInId);
        // mScore is 0 for a user whose JSON lacked Score, so this flag, not the value, decides
        // whether the column is written.
        if (withScore) {
            cv.put("score", user.mScore);
        }
        // Groups g1 and g2 become "g1,g2"; an empty list writes an empty string, while null leaves
        // the column out of the row.
        if (user.mUserGroups != null) {
            cv.put("user_groups", StringUtils.join(user.mUserGroups, ","));
        }
        return cv;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getScore() {
        return mScore;
    }

    /** The same id as getId(). */
    public String getUserId() {
        return mId;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getUserIdentifierId() {
        return mUserIdentifierId;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    /** The public LinkedIn profile URL; empty when LinkedIn is not connected. */
    public String getLinkedInId() {
        return mLinkedInId;
    }

    public void setLinkedInId(String linkedInId) {
        mLinkedInId = linkedInId;
    }

    public void setOAuthConnectedToLinkedIn(boolean connected) {
        mOAuthConnectedToLinkedIn = connected;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public boolean isAllowMessaging() {
        // Boolean.TRUE.equals avoids unboxing a null, so an unknown setting reads as not allowed.
        return Boolean.TRUE.equals(mAllowMessaging);
    }

    public void setAllowMessaging(boolean allowMessaging) {
        // Autoboxed, so after this call the field is never null.
        mAllowMessaging = allowMessaging;
    }

    /** Ids of the user's groups; null when not known. */
    public List<String> getUserGroups() {
        return mUserGroups;
    }
}
