/*
 * A plain holder filled from one file row; id is the row's file_id.
 */
package me.welretor.cache.offlinefile;

/** An offline file of the event still to download (a row of the file table). */
public class FileDownloadDTO {
    public String id;
    public String name;
    public String url;
    /** The MIME type. */
    public String type;
}
