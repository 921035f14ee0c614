package me.welretor.model;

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
