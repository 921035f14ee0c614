// Stand-in for the event platform's lead-capture API (part of stubs/server): keeps the leads it receives in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * POST leadcapture/leads stores one lead for the signed-in user (a lead sent again with its Id or
 * TempId updates the stored one) and answers [the stored lead]; GET lists the user's leads changed
 * after "modifiedsince". A lead user whose Identifier is a known user's badge is linked to that user.
 */
final class LeadCaptureApi {

    static final String PATH = "leadcapture/leads";
    // The lead fields the server keeps from what the app sends.
    private static final String[] KEPT = {
            "TempId", "Notes", "QualificationValues", "ScannedData", "ScanType", "Source", "LeadUser"
    };
    private static final String[] PROFILE = {"Id", "FirstName", "LastName", "EmailAddress", "Title", "Company", "ImageUrl"};

    private static final class StoredLead {
        String mId;
        String mCapturerId;
        long mCreated;
        long mUpdated;
        JsonObject mFields = new JsonObject();
    }

    private final StubServer mServer;
    private final List<StoredLead> mLeads = new ArrayList<>();
    private long mLastUpdated;
    private int mNextId = 5000;

    LeadCaptureApi(StubServer server, JsonArray seed) {
        mServer = server;
        for (JsonElement e : seed) {
            JsonObject o = e.getAsJsonObject();
            StoredLead lead = new StoredLead();
            lead.mCapturerId = StubServer.text(o, "CapturerId");
            lead.mId = o.has("Id") ? StubServer.text(o, "Id") : newId();
            keep(o, lead);
            lead.mCreated = o.has("Created") ? StubServer.parseDate(StubServer.text(o, "Created")) : System.currentTimeMillis();
            lead.mUpdated = o.has("Updated") ? StubServer.parseDate(StubServer.text(o, "Updated")) : lead.mCreated;
            mLastUpdated = Math.max(mLastUpdated, lead.mUpdated);
            mLeads.add(lead);
            if (lead.mId.matches("\\d{1,9}")) {
                mNextId = Math.max(mNextId, Integer.parseInt(lead.mId) + 1);
            }
        }
    }

    JsonObject add(StubServer.Call call, JsonObject user) {
        JsonObject sent;
        try {
            sent = JsonParser.parseString(call.mBody).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return StubServer.envelope(false, null, 400, "The body is not a lead");
        }
        JsonObject leadUser = sent.has("LeadUser") && sent.get("LeadUser").isJsonObject() ? sent.getAsJsonObject("LeadUser") : null;
        if (StubServer.text(leadUser, "Identifier").isEmpty() && StubServer.text(sent, "ScannedData").isEmpty()) {
            return StubServer.envelope(false, null, 400, "A lead needs a scanned badge or scanned data");
        }
        String capturerId = StubServer.text(user, "Id");
        String id = StubServer.text(sent, "Id");
        StoredLead lead = find(capturerId, "Id", id);
        if (lead == null && !id.isEmpty()) {
            return StubServer.envelope(false, null, 404, "No lead with id " + id);
        }
        if (lead == null) {
            lead = find(capturerId, "TempId", StubServer.text(sent, "TempId"));
        }
        if (lead == null) {
            lead = new StoredLead();
            lead.mId = newId();
            lead.mCapturerId = capturerId;
            lead.mCreated = sent.has("Created") && !sent.get("Created").isJsonNull()
                    ? StubServer.parseDate(StubServer.text(sent, "Created")) : System.currentTimeMillis();
            mLeads.add(lead);
        }
        keep(sent, lead);
        // Strictly increasing, so "modified since" the newest date seen never misses a later change.
        mLastUpdated = Math.max(System.currentTimeMillis(), mLastUpdated + 1);
        lead.mUpdated = mLastUpdated;
        JsonArray value = new JsonArray();
        value.add(render(lead));
        return StubServer.envelope(true, value, 0, null);
    }

    JsonObject list(StubServer.Call call, JsonObject user) {
        String since = call.mQuery.get("modifiedsince");
        long after = since == null || since.isEmpty() ? Long.MIN_VALUE : StubServer.parseDate(since);
        JsonArray value = new JsonArray();
        for (JsonObject lead : leadsOf(StubServer.text(user, "Id"), after)) {
            value.add(lead);
        }
        return StubServer.envelope(true, value, 0, null);
    }

    /** The capturer's leads updated after the given time, oldest change first. */
    List<JsonObject> leadsOf(String capturerId, long after) {
        List<StoredLead> matching = new ArrayList<>();
        for (StoredLead lead : mLeads) {
            if (lead.mCapturerId.equals(capturerId) && lead.mUpdated > after) {
                matching.add(lead);
            }
        }
        matching.sort(Comparator.comparingLong(l -> l.mUpdated));
        List<JsonObject> rendered = new ArrayList<>();
        for (StoredLead lead : matching) {
            rendered.add(render(lead));
        }
        return rendered;
    }

    private StoredLead find(String capturerId, String key, String value) {
        if (value.isEmpty()) {
            return null;
        }
        for (StoredLead lead : mLeads) {
            String own = "Id".equals(key) ? lead.mId : StubServer.text(lead.mFields, key);
            if (lead.mCapturerId.equals(capturerId) && value.equals(own)) {
                return lead;
            }
        }
        return null;
    }

    private static void keep(JsonObject from, StoredLead lead) {
        for (String key : KEPT) {
            if (from.has(key) && !from.get(key).isJsonNull()) {
                lead.mFields.add(key, from.get(key).deepCopy());
            }
        }
    }

    private String newId() {
        return String.valueOf(mNextId++);
    }

    /** The lead as the app's Lead model reads it, with its capturer and, when known, its linked user. */
    private JsonObject render(StoredLead lead) {
        JsonObject o = lead.mFields.deepCopy();
        o.addProperty("Id", lead.mId);
        o.addProperty("Created", StubServer.formatDate(lead.mCreated));
        o.addProperty("Updated", StubServer.formatDate(lead.mUpdated));
        JsonObject capturer = mServer.findUser("Id", lead.mCapturerId);
        if (capturer != null) {
            o.add("User", mServer.publicUser(capturer));
        }
        JsonObject leadUser = o.has("LeadUser") && o.get("LeadUser").isJsonObject() ? o.getAsJsonObject("LeadUser") : null;
        JsonObject linked = leadUser == null ? null : mServer.findUser("Identifier", StubServer.text(leadUser, "Identifier"));
        if (linked != null) {
            for (String key : PROFILE) {
                if (linked.has(key)) {
                    leadUser.add(key, linked.get(key));
                }
            }
        }
        return o;
    }
}
