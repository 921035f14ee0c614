/*
 * Plain holder for the current event's fields, with setters only. Its field names are what a JSON
 * conversion would turn into keys.
 */
package me.welretor.reactsdk.model;

import java.util.Date;

/** The current event as React extensions see it (the field names are the JSON keys). */
public class ReactCurrentEvent {
    private String bundleId;
    private String eventId;
    private String description;
    private String name;
    /**
     * Start and end are kept as java.util.Date; how they are written out depends on the serializer
     * that turns this into JSON.
     */
    private Date startDate;
    private Date endDate;

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
