/*
 * Keeps download tasks in a single SQLite table reached through a SQLiteOpenHelper. Each
 * DownloadTask field maps to its own column, written by toValues and read back by query. Every
 * public method is synchronized on the store, so the lookup followed by insert in insertTask
 * cannot interleave with another call on the same instance. Reads always return rows sorted by id.
 * Schema version 1 has no upgrade steps.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The download tasks, one row each, in SQLite. A url names one task: adding it again gives the
 * stored id back. A closed store opens again on its next use.
 */
public class TaskStore {
    private static final String TABLE = "tasks";

    /**
     * Builds the table in onCreate the first time getWritableDatabase is called against a new
     * database file.
     */
    private final SQLiteOpenHelper helper;

    public TaskStore(Context context, String dbName) {
        // The version is 1 and there is no cursor factory; raising the version would run the empty
        // onUpgrade and leave the old table as it is.
        helper = new SQLiteOpenHelper(context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The columns match toValues and query one for one; booleans are stored as INTEGER
                // 0 or 1. url has no UNIQUE constraint, so one row per url depends only on the
                // lookup in insertTask.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " url TEXT, title TEXT, target_path TEXT, file_path TEXT, type INTEGER,"
                        + " is_range INTEGER, is_cover INTEGER, delete_db INTEGER, foreground INTEGER,"
                        + " is_visible INTEGER, is_view INTEGER, retry_count INTEGER, additional_info TEXT,"
                        + " post_data BLOB, md5 TEXT, status INTEGER, error_code INTEGER, etag TEXT,"
                        + " current_bytes INTEGER, total_bytes INTEGER, percent INTEGER, mime_type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The task's row id, the stored one when its url is there already; below 0 on failure. */
    public synchronized long insertTask(DownloadTask task) {
        try {
            // A url that is already stored returns that row's id rather than adding a second row;
            // getTaskByUrl returns null for a null url, so a task without a url is always
            // inserted.
            DownloadTask stored = getTaskByUrl(task.getUrl());
            if (stored != null) {
                return stored.getId();
            }
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails without
            // throwing.
            return helper.getWritableDatabase().insert(TABLE, null, toValues(task));
        } catch (SQLException e) {
            DebugLog.debug("TaskStore", "insertTask", e);
            return -1;
        }
    }

    public synchronized boolean updateTask(DownloadTask task) {
        // Matches on id only and rewrites every column, url included; returns false when no row
        // has that id.
        return helper.getWritableDatabase().update(TABLE, toValues(task), "id = ?",
                new String[]{String.valueOf(task.getId())}) > 0;
    }

    public synchronized DownloadTask getTask(long id) {
        ArrayList<DownloadTask> tasks = query("id = ?", new String[]{String.valueOf(id)});
        // An empty result means there is no such row: the caller gets null, not an exception.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public synchronized DownloadTask getTaskByUrl(String url) {
        if (url == null) {
            return null;
        }
        // Because query sorts by id, the lowest id wins if more than one row has the url.
        ArrayList<DownloadTask> tasks = query("url = ?", new String[]{url});
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public synchronized ArrayList<DownloadTask> getAllTasks() {
        // A null selection returns every row, in id order.
        return query(null, null);
    }

    public synchronized void removeTask(long id) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public synchronized void clearTasks() {
        // A null where clause deletes all rows; with AUTOINCREMENT, later inserts still get ids
        // that have never been used.
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    public synchronized void close() {
        helper.close();
    }

    /**
     * selection uses ? placeholders and args are bound to them, so a url is never spliced into the
     * SQL text.
     */
    private ArrayList<DownloadTask> query(String selection, String[] args) {
        ArrayList<DownloadTask> tasks = new ArrayList<>();
        Cursor c = helper.getWritableDatabase().query(TABLE, null, selection, args, null, null, "id");
        // The finally block closes the cursor even when getColumnIndexOrThrow throws for a missing
        // column.
        try {
            while (c.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                task.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                task.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                task.setTargetPath(c.getString(c.getColumnIndexOrThrow("target_path")));
                task.setFilePath(c.getString(c.getColumnIndexOrThrow("file_path")));
                task.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                // Any non-zero integer reads back as true, the reverse of ContentValues storing a
                // Boolean as 1 or 0.
                task.setRange(c.getInt(c.getColumnIndexOrThrow("is_range")) != 0);
                task.setCover(c.getInt(c.getColumnIndexOrThrow("is_cover")) != 0);
                task.setDeleteDb(c.getInt(c.getColumnIndexOrThrow("delete_db")) != 0);
                task.setForeground(c.getInt(c.getColumnIndexOrThrow("foreground")) != 0);
                task.setVisibility(c.getInt(c.getColumnIndexOrThrow("is_visible")) != 0);
                task.setView(c.getInt(c.getColumnIndexOrThrow("is_view")) != 0);
                task.setRetryCount(c.getInt(c.getColumnIndexOrThrow("retry_count")));
                task.setAdditionalInfo(c.getString(c.getColumnIndexOrThrow("additional_info")));
                task.setPostData(c.getBlob(c.getColumnIndexOrThrow("post_data")));
                task.setMd5(c.getString(c.getColumnIndexOrThrow("md5")));
                task.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                task.setErrorCode(c.getInt(c.getColumnIndexOrThrow("error_code")));
                task.setETag(c.getString(c.getColumnIndexOrThrow("etag")));
                // Byte counts are read with getLong so sizes above 2^31 bytes survive the round
                // trip.
                task.setCurrentBytes(c.getLong(c.getColumnIndexOrThrow("current_bytes")));
                task.setTotalBytes(c.getLong(c.getColumnIndexOrThrow("total_bytes")));
                task.setPercent(c.getInt(c.getColumnIndexOrThrow("percent")));
                task.setMimeType(c.getString(c.getColumnIndexOrThrow("mime_type")));
                tasks.add(task);
            }
        } finally {
            c.close();
        }
        return tasks;
    }

    private static ContentValues toValues(DownloadTask task) {
        // id is not put, so insert lets SQLite assign it and update never rewrites the key.
        ContentValues v = new ContentValues();
        v.put("url", task.getUrl());
        v.put("title", task.getTitle());
        v.put("target_path", task.getTargetPath());
        v.put("file_path", task.getFilePath());
        v.put("type", task.getType());
        v.put("is_range", task.isRange());
        v.put("is_cover", task.isCover());
        v.put("delete_db", task.isDeleteDb());
        v.put("foreground", task.isForeground());
        v.put("is_visible", task.isVisible());
        v.put("is_view", task.isView());
        v.put("retry_count", task.getRetryCount());
        v.put("additional_info", task.getAdditionalInfo());
        v.put("post_data", task.getPostData());
        v.put("md5", task.getMd5());
        v.put("status", task.getStatus());
        v.put("error_code", task.getErrorCode());
        v.put("etag", task.getETag());
        v.put("current_bytes", task.getCurrentBytes());
        v.put("total_bytes", task.getTotalBytes());
        v.put("percent", task.getPercent());
        v.put("mime_type", task.getMimeType());
        return v;
    }
}
