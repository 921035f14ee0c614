package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.dao.DAOUtils;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.ItemTable;

/** An item of a list (exhibitor, session...); travels as the "item" extra of a pick. */
public class Item extends BaseModel {
    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("Name")
    private String mName;
    @SerializedName("ListId")
    private String mListId;
    @SerializedName("Description")
    private String mDescription;
    @SerializedName("BoothIdentifier")
    private String mBoothIdentifier;
    @SerializedName("Email")
    private String mEmail;
    @SerializedName("Website")
    private String mWebsite;
    @SerializedName("ExternalId")
    private String mExternalId;
    @SerializedName("FilterIds")
    private ArrayList<String> mFilterIds;

    /** The item's row (filter ids comma-joined in filter_ids) and one filter_reference row per filter. */
    public List<ContentProviderOperation> getContentProviderOperations() throws IllegalAccessException {
        List<ContentProviderOperation> batch = new ArrayList<>();
        List<String> filterIds = mFilterIds == null ? new ArrayList<>() : mFilterIds;
        ContentValues cv = DAOUtils.toContentValues(this);
        cv.put("filter_ids", TextUtils.join(",", filterIds));
        batch.addAll(insert(ItemTable.CONTENT_URI, cv));
        for (String filterId : filterIds) {
            ContentValues ref = new ContentValues();
            ref.put("filter_id", filterId);
            ref.put("item_id", mId);
            batch.addAll(insert(FilterReferencesTable.CONTENT_URI, ref));
        }
        return batch;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getListId() {
        return mListId;
    }

    public void setListId(String listId) {
        mListId = listId;
    }
}
