package me.welretor.model;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

/** An item of a list (exhibitor, session...); travels as the "item" extra of a pick. */
public class Item extends BaseModel {
    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("Name")
    private String mName;
    @SerializedName("ListId")
    private String mListId;

    public Item() {
    }

    /** Reads an IItemsQuery.PROJECTION row (1 id, 4 name, 5 list id); the flag is not used. */
    public Item(Cursor cursor, boolean unused) {
        mId = cursor.getString(1);
        mName = cursor.getString(4);
        mListId = cursor.getString(5);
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
