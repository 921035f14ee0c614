/*
 * Wraps the leads list of an exhibitor datasync answer, giving an empty list when the JSON has
 * none.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the exhibitor API's datasync: the leads captured for the user's exhibitors, changed
 * since the last sync. The inherited Updated date is the server time of the dump.
 */
public class ExhibitorDataDump extends BaseModel {
    private static final long serialVersionUID = 1L;

    @SerializedName("Leads")
    private List<Lead> mLeads;

    /** Never null. */
    public List<Lead> getLeads() {
        // The empty fallback is not stored, so adding to it does not change the dump.
        return mLeads == null ? new ArrayList<>() : mLeads;
    }
}
