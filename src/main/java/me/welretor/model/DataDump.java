package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import me.welretor.cache.offlinefile.FileDownloadDTO;

/**
 * Answer of admin/datasync: the event's shared content changed since the last sync. The inherited
 * Updated date is the server time of the dump, sent back as "modified since" next time.
 */
public class DataDump extends BaseModel {
    private static final long serialVersionUID = 1L;

    @SerializedName("Booths")
    private List<Booth> mBooths;
    @SerializedName("Polls")
    private List<Poll> mPolls;
    @SerializedName("BeaconMessages")
    private List<BeaconMessage> mBeaconMessages;
    @SerializedName("Files")
    private List<FileDownloadDTO> mFiles;

    /** Never null. */
    public List<Booth> getBooths() {
        return mBooths == null ? new ArrayList<>() : mBooths;
    }

    /** Never null. */
    public List<Poll> getPolls() {
        return mPolls == null ? new ArrayList<>() : mPolls;
    }

    /** Never null. */
    public List<BeaconMessage> getBeaconMessages() {
        return mBeaconMessages == null ? new ArrayList<>() : mBeaconMessages;
    }

    /** The event's offline files. Never null. */
    public List<FileDownloadDTO> getFiles() {
        return mFiles == null ? new ArrayList<>() : mFiles;
    }
}
