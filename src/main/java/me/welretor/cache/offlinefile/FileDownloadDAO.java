/*
 * Reads and updates the offline-file table through the content resolver. fetchFileToDownload lists
 * the files that have no download queued. updateFileDBState stores the download id, so the same
 * file is not listed again.
 */
package me.welretor.cache.offlinefile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.FileTable;

/** The event's offline files (FileTable) and their download state. */
public class FileDownloadDAO {
    private static final Uri FILES = DDProvider.contentUri(FileTable.TABLE_NAME);

    private final ContentResolver mResolver;

    public FileDownloadDAO(Context context) {
        mResolver = context.getContentResolver();
    }

    /** The files neither downloaded nor queued with the DownloadManager yet, in the order they were cached. */
    public List<FileDownloadDTO> fetchFileToDownload() {
        List<FileDownloadDTO> files = new ArrayList<>();
        // The column order here fixes the indexes 0 to 3 read below.
        try (Cursor c = mResolver.query(FILES, new String[] {"file_id", "name", "url", "mime_type"},
                "downloaded = 0 AND download_id IS NULL", null, "_id")) {
            // A null cursor yields an empty list.
            while (c != null && c.moveToNext()) {
                FileDownloadDTO file = new FileDownloadDTO();
                file.id = c.getString(0);
                file.name = c.getString(1);
                file.url = c.getString(2);
                file.type = c.getString(3);
                files.add(file);
            }
        }
        return files;
    }

    /** Records the DownloadManager's id against the file (and whether it has arrived). */
    public void updateFileDBState(String fileId, long downloadRefId, String type, boolean downloaded) {
        ContentValues values = new ContentValues();
        // Once download_id is set, the file no longer matches the fetch condition, even while
        // downloaded stays 0.
        values.put("download_id", downloadRefId);
        values.put("mime_type", type);
        values.put("downloaded", downloaded ? 1 : 0);
        // Rows are matched by file_id; an unknown id updates nothing.
        mResolver.update(FILES, values, "file_id = ?", new String[] {fileId});
    }
}
