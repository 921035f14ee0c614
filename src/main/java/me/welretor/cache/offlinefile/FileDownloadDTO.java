package me.welretor.cache.offlinefile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** An offline file of the event, as the data dump sends it and the file table keeps it. */
public class FileDownloadDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    public String id;
    @SerializedName("Name")
    public String name;
    @SerializedName("Url")
    public String url;
    /** The MIME type. */
    @SerializedName("MimeType")
    public String type;
    /** The item the file belongs to (may be null). */
    @SerializedName("ItemId")
    public String itemId;
}
