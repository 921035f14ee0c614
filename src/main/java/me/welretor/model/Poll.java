/*
 * Gson reads one poll, and getContentProviderOperation maps it to the single poll-table operation
 * from BaseModel's insert. The answers keep the order the server sent.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import me.welretor.db.tables.PollTable;

/**
 * A poll question attached to an item, with its answer choices.
 */
public class Poll extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("ItemId")
    private String mItemId;
    @SerializedName("Question")
    private String mQuestion;
    @SerializedName("Answers")
    private List<String> mAnswers;
    @SerializedName("Closed")
    private boolean mClosed;

    /** One poll row; the answer choices are kept as a JSON array. */
    public List<ContentProviderOperation> getContentProviderOperation() {
        ContentValues cv = new ContentValues();
        cv.put("poll_id", mId);
        cv.put("poll_item_id", mItemId);
        cv.put("poll_question", mQuestion);
        // A null list is stored as "[]", so readers can always parse the column; answers Yes and
        // No become the JSON text ["Yes","No"].
        cv.put("poll_answers", new Gson().toJson(mAnswers == null ? Collections.<String>emptyList() : mAnswers));
        // Stored as 1 for closed and 0 for open.
        cv.put("poll_closed", mClosed ? 1 : 0);
        return insert(PollTable.CONTENT_URI, cv);
    }
}
