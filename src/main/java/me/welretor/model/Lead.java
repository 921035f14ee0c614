/*
 * Keeps a scanned lead in one shape for three paths: Gson for the lead-capture API, the cursor
 * constructor for reading a lead row, and getContentValuesForLead for writing one. Writing
 * flattens the lead user into lead_user_ columns and keeps only the capturer's id. Qualification
 * values are stored as comma-joined text and split back into ints on read. The transient sync
 * state (synced, syncing, retries, next try time) lives only in the row and in this object, and
 * its setters let callers change it before the row is written again.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A captured lead. Stored in the lead table (one row holds the lead and its lead user), sent to
 * and read from the lead-capture API. The sync bookkeeping is local only: transient, so neither
 * Gson nor a Bundle carries it.
 */
public class Lead extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("TempId")
    private String mTempId;
    @SerializedName("Created")
    private Date mCreated;
    @SerializedName("Notes")
    private String mNotes;
    @SerializedName("QualificationValues")
    private int[] mQualificationValues;
    @SerializedName("ScannedData")
    private String mScannedData;
    @SerializedName("ScanType")
    private int mScanType;
    @SerializedName("Source")
    private int mSource;
    @SerializedName("LeadUser")
    private LeadUser mLeadUser;
    @SerializedName("User")
    private User mUser;

    private transient boolean mSynced;
    private transient boolean mSyncing;
    private transient int mNumberOfRetries;
    private transient long mTryNextStamp;

    public Lead() {
    }

    /**
     * Reads a lead row (UtilCursor.ILeadsQuery.PROJECTION); the lead user is rebuilt from its
     * lead_user_ columns and the capturer from lead_capturer_id.
     */
    public Lead(Cursor c) {
        mId = getString(c, "lead_id");
        mTempId = getString(c, "lead_temp_id");
        // Only 1 reads as true; 0, any other number and a missing or null column give false,
        // matching the 1 or 0 written by getContentValuesForLead.
        mSynced = getLong(c, "lead_synced") == 1;
        mSyncing = getLong(c, "lead_is_syncing") == 1;
        mTryNextStamp = getLong(c, "lead_try_next_time");
        mNumberOfRetries = (int) getLong(c, "lead_retries");
        mCreated = getDate(c, "lead_scanned_at");
        // The inherited Updated date is set directly, so a lead read back from the table still
        // carries it for BaseModel.getAndStoreMaxDate.
        mUpdated = getDate(c, "lead_updated");
        mNotes = getString(c, "lead_notes");
        mQualificationValues = parseInts(getString(c, "lead_qualification"));
        mScannedData = getString(c, "lead_scanned_data");
        mScanType = (int) getLong(c, "lead_scan_type");
        mSource = (int) getLong(c, "lead_source");

        String capturerId = getString(c, "lead_capturer_id");
        // The capturer is rebuilt as a User holding only the id, and only when the column has one;
        // otherwise getUser stays null.
        if (capturerId != null) {
            mUser = new User();
            mUser.setId(capturerId);
        }
        // A LeadUser is built even when every lead_user_ column is null, so getLeadUser is
        // non-null right after this constructor, and hasLinkedUser then decides by the id alone.
        LeadUser leadUser = new LeadUser();
        leadUser.mId = getString(c, "lead_user_id");
        leadUser.mIdentifier = getString(c, "lead_user_identifier");
        leadUser.mFirstName = getString(c, "lead_user_first_name");
        leadUser.mLastName = getString(c, "lead_user_last_name");
        leadUser.mEmailAddress = getString(c, "lead_user_email");
        leadUser.mTitle = getString(c, "lead_user_title");
        leadUser.mCompany = getString(c, "lead_user_company");
        leadUser.mImageUrl = getString(c, "lead_user_image_url");
        mLeadUser = leadUser;
    }

    public static ContentValues getContentValuesForLead(Lead lead) {
        ContentValues cv = new ContentValues();
        cv.put("lead_id", lead.mId);
        cv.put("lead_temp_id", lead.mTempId);
        cv.put("lead_capturer_id", lead.mUser == null ? null : lead.mUser.getId());
        cv.put("lead_synced", lead.mSynced ? 1 : 0);
        cv.put("lead_is_syncing", lead.mSyncing ? 1 : 0);
        cv.put("lead_try_next_time", lead.mTryNextStamp);
        cv.put("lead_retries", lead.mNumberOfRetries);
        putDate(cv, "lead_scanned_at", lead.mCreated);
        putDate(cv, "lead_updated", lead.mUpdated);
        cv.put("lead_notes", lead.mNotes);
        cv.put("lead_qualification", joinInts(lead.mQualificationValues));
        cv.put("lead_scanned_data", lead.mScannedData);
        cv.put("lead_scan_type", lead.mScanType);
        cv.put("lead_source", lead.mSource);

        // With no lead user, a blank LeadUser makes every lead_user_ column null instead of
        // leaving them out, so the values always carry all of these keys.
        LeadUser u = lead.mLeadUser != null ? lead.mLeadUser : new LeadUser();
        cv.put("lead_user_id", u.mId);
        cv.put("lead_user_identifier", u.mIdentifier);
        cv.put("lead_user_first_name", u.mFirstName);
        cv.put("lead_user_last_name", u.mLastName);
        cv.put("lead_user_email", u.mEmailAddress);
        cv.put("lead_user_title", u.mTitle);
        cv.put("lead_user_company", u.mCompany);
        cv.put("lead_user_image_url", u.mImageUrl);
        return cv;
    }

    /**
     * A null array gives null, an empty array gives "", and [3, 0, 5] gives "3,0,5"; the separator
     * goes before every value but the first.
     */
    private static String joinInts(int[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int v : values) {
            sb.append(sb.length() == 0 ? "" : ",").append(v);
        }
        return sb.toString();
    }

    private static int[] parseInts(String text) {
        // Null, empty and whitespace-only text give null, so an empty array written as "" reads
        // back as null, not as an empty array.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Spaces around parts are trimmed, so "3, 0,5" gives [3, 0, 5]. String.split drops
        // trailing empty parts, so "3,0," gives [3, 0]. An empty part in the middle, as in "3,,5",
        // makes Integer.parseInt throw NumberFormatException.
        String[] parts = text.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    public String getId() {
        return mId;
    }

    public String getTempId() {
        return mTempId;
    }

    public void setTempId(String tempId) {
        mTempId = tempId;
    }

    public boolean isSynced() {
        return mSynced;
    }

    public void setSynced(boolean synced) {
        mSynced = synced;
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    public void setSyncing(boolean syncing) {
        mSyncing = syncing;
    }

    public int getNumberOFRetries() {
        return mNumberOfRetries;
    }

    public void setNumberOFRetries(int numberOfRetries) {
        mNumberOfRetries = numberOfRetries;
    }

    public long getTryNextStamp() {
        return mTryNextStamp;
    }

    public void setTryNextStamp(long tryNextStamp) {
        mTryNextStamp = tryNextStamp;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public boolean hasNotes() {
        // isNotEmpty counts whitespace, so notes of "  " make this true, while hasScannedData uses
        // isNotBlank and gives false for the same text.
        return StringUtils.isNotEmpty(mNotes);
    }

    public int[] getQualificationValues() {
        return mQualificationValues;
    }

    public void setQualificationValues(int[] qualificationValues) {
        mQualificationValues = qualificationValues;
    }

    public LeadUser getLeadUser() {
        return mLeadUser;
    }

    public void setLeadUser(LeadUser leadUser) {
        mLeadUser = leadUser;
    }

    /** True when the badge belongs to a known event user, i.e. the lead user has a server id. */
    public boolean hasLinkedUser() {
        // A lead user whose id is null, empty or only whitespace is not linked.
        return mLeadUser != null && StringUtils.isNotBlank(mLeadUser.getId());
    }

    public String getScannedData() {
        return mScannedData;
    }

    public void setScannedData(String scannedData) {
        mScannedData = scannedData;
    }

    public boolean hasScannedData() {
        return StringUtils.isNotBlank(mScannedData);
    }

    public void setScanType(int scanType) {
        mScanType = scanType;
    }

    public void setSource(int source) {
        mSource = source;
    }

    public void setCreated(Date created) {
        mCreated = created;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }
}
