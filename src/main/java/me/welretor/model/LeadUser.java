/*
 * Holds a lead's person as Gson reads it from the server's PascalCase JSON keys. The badge parser
 * fills the fields through the setters, and getContentValuesFoLeadrUser turns the object into a
 * user-table row. The id has no setter, so only deserialization can set it.
 */
package me.welretor.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The person a lead was captured from: parsed from the badge, and linked to an event user when the
 * server knows the badge (then the id is set).
 */
public class LeadUser implements Serializable {

    /**
     * Java serialization compares this number, so changing it makes LeadUser objects serialized
     * earlier fail to read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null for a lead whose badge the server did not match to an event user.
     */
    @SerializedName("Id")
    String mId;
    @SerializedName("Identifier")
    String mIdentifier;
    @SerializedName("FirstName")
    String mFirstName;
    @SerializedName("LastName")
    String mLastName;
    @SerializedName("EmailAddress")
    String mEmailAddress;
    @SerializedName("Title")
    String mTitle;
    @SerializedName("Company")
    String mCompany;
    @SerializedName("ImageUrl")
    String mImageUrl;

    public LeadUser() {
    }

    public String getId() {
        return mId;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public String getTitle() {
        return mTitle;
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

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Row of the user table for a linked lead user; the badge identifier goes to
     * user_identifier_id, the column the scanner checks scans against.
     */
    public static ContentValues getContentValuesFoLeadrUser(LeadUser leadUser) {
        // Fills the same user-table columns as User.getContentValuesForUser, minus LinkedIn id,
        // score and groups. An unlinked lead therefore puts a null user_id, and the badge
        // identifier lands where User writes mUserIdentifierId.
        ContentValues cv = new ContentValues();
        cv.put("user_id", leadUser.mId);
        cv.put("user_identifier_id", leadUser.mIdentifier);
        cv.put("user_first_name", leadUser.mFirstName);
        cv.put("user_last_name", leadUser.mLastName);
        cv.put("user_title", leadUser.mTitle);
        cv.put("user_company", leadUser.mCompany);
        cv.put("user_image_url", leadUser.mImageUrl);
        cv.put("user_email", leadUser.mEmailAddress);
        return cv;
    }
}
