/*
 * Keeps analytics events in one SQLite table in the app cache directory, behind static methods
 * whose reading and writing entry points synchronize on the class. The query, insert and delete
 * methods give up with null, 0 or no effect when the database is missing, closed, or a transaction
 * cannot begin. openDatabase must run first and needs an initialized CocosAnalytics context.
 * Uploads rely on order: queryRecordsByCount remembers a batch's row ids in pendingIds and
 * deleteRecordsByCount deletes exactly those, so another query in between replaces the batch.
 * insertRecord trims the table before each insert.
 */
package com.cocos.analytics.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CocosAnalytics;
import com.cocos.analytics.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventDatabase {
    private static SQLiteDatabase database;
    /**
     * Row ids of the last non-empty batch read by queryRecordsByCount, consumed by
     * deleteRecordsByCount; a query that finds no rows leaves the previous list in place.
     */
    private static ArrayList<Integer> pendingIds;

    static synchronized String queryRecordsByCount(int limit) {
        if(database == null) {
            Logger.warn("queryRecordsByCount: database wasn't initialized!");
            return null;
        } else if(!database.isOpen()) {
            Logger.warn("queryRecordsByCount: database wasn't open!");
            return null;
        } else if(!EventDatabase.beginTransactionSafely(database)) {
            return null;
        } else {
            String logData = null;

            Cursor cursor;
            try {
                // The limit is bound as a parameter; with no ORDER BY, SQLite chooses which rows
                // form the batch.
                String sql = "SELECT * FROM event_table limit ?";
                cursor = database.rawQuery(sql, new String[]{Integer.toString(limit)});
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.error(e);
                return null;
            } finally {
                EventDatabase.endTransactionSafely(database);
            }

            if(cursor == null) {
                return null;
            }

            try {
                // A zero row count leaves logData null, which UploadTask treats as nothing to
                // send.
                if(cursor.getCount() > 0) {
                    EventDatabase.pendingIds = new ArrayList<>();
                    JSONArray eventsArray = new JSONArray();

                    while (cursor.moveToNext()) {
                        int columnIndex = cursor.getColumnIndex("_id");
                        int id = cursor.getInt(columnIndex);
                        columnIndex = cursor.getColumnIndex("value");
                        byte[] blob = cursor.getBlob(columnIndex);
                        // The id is recorded even when its blob does not parse, so unreadable rows
                        // are removed along with the uploaded ones.
                        pendingIds.add(id);

                        JSONObject json = EventDatabase.parseJsonRecord(blob);
                        if (json != null) {
                            Logger.debug("query log record, row id is :" + id);
                            eventsArray.put(json);
                        }
                    }

                    logData = eventsArray.toString();
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                cursor.close();
            }

            return logData;
        }
    }

    /**
     * Reads the blob line by line and joins the lines without separators before parsing; null
     * data, a read error or invalid JSON all give null.
     */
    private static JSONObject parseJsonRecord(byte[] data) {
        if(data != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8192);

            StringBuilder sb;
            String line;
            try {
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return new JSONObject(sb.toString());
            } catch (IOException|JSONException e) {
                Logger.error(e);
            }
        }

        return null;
    }

    static synchronized void insertRecord(String what, byte[] data) {
        if(EventDatabase.database == null) {
            Logger.warn("insertOneRecordToTable: database wasn't initialized!");
            return;
        }

        if(!EventDatabase.database.isOpen()) {
            Logger.warn("insertOneRecordToTable: database wasn't open!");
            return;
        }

        // Trimming runs first, in its own transactions, separate from the insert transaction
        // below.
        trimOldRecords();

        ContentValues values = new ContentValues();
        values.put("what", what);
        values.put("value", data);
        if (!EventDatabase.beginTransactionSafely(EventDatabase.database)) {
            return;
        }

        try {
            EventDatabase.database.insert("event_table", null, values);
            EventDatabase.database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(e);
            return;
        } finally {
            EventDatabase.endTransactionSafely(EventDatabase.database);
        }
    }

    /**
     * Returns true as soon as the static field is set, without checking that the database is still
     * open; isDatabaseOpen is the check for that.
     */
    static synchronized boolean openDatabase() {
        if(database == null) {
            Context context = CocosAnalytics.sharedInstance().getContext();
            if (context == null) {
                Logger.warn("Please init sdk first!");
                return false;
            }

            // The file sits under getCacheDir(), so the system may delete it, and the queued
            // events with it, when storage runs low.
            String path = context.getCacheDir().getAbsolutePath() + "/cocos_analytics.db";
            File file = new File(path);
            if(!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        Logger.warn("create SQLite db file failed!");
                        return false;
                    }
                } catch (IOException e) {
                    Logger.error(e);
                    return false;
                }
            }

            try {
                database = SQLiteDatabase.openOrCreateDatabase(file, null);
                Logger.debug("open or create table in database ...");
                // AUTOINCREMENT keeps SQLite from reusing ids, so an id left in pendingIds cannot
                // match a newer row.
                String sql = "CREATE TABLE IF NOT EXISTS event_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, what char, value BLOB);";
                database.execSQL(sql);
            } catch (Exception e) {
                Logger.error(e);
                return false;
            }
        }

        return database != null;
    }

    /**
     * Turns a failed beginTransaction into false so each caller can return early without its own
     * try block.
     */
    private static boolean beginTransactionSafely(SQLiteDatabase database) {
        if (database == null) {
            return false;
        } else {
            try {
                database.beginTransaction();
                return true;
            } catch (Exception e) {
                Logger.error(e);
                return false;
            }
        }
    }

    private static synchronized void deleteRecord(int id) {
        if(database == null) {
            Logger.warn("delOneRecord: database wasn't initialized!");
            return;
        }

        if(!database.isOpen()) {
            Logger.warn("delOneRecord: database wasn't open!");
            return;
        }

        if (!beginTransactionSafely(database)) {
            return;
        }
        // The id is an int, so the concatenated statement contains only digits.
        String sql = "delete from event_table where _id  = " + id;

        try {
            database.execSQL(sql);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            endTransactionSafely(database);
        }

    }

    static synchronized boolean isDatabaseOpen() {
        boolean open = false;
        if(database != null) {
            open = database.isOpen();
        }

        Logger.debug("isDataBaseOpen : " + open);
        return open;
    }

    /**
     * Ending without setTransactionSuccessful rolls the transaction back, which is how the
     * exception paths discard partial work.
     */
    private static boolean endTransactionSafely(SQLiteDatabase database) {
        if(database == null) {
            return false;
        } else {
            try {
                database.endTransaction();
                return true;
            }

            catch (Exception e) {
                Logger.error(e);
                return false;
            }
        }
    }

    /**
     * Any failure yields 0, which EventManager and UploadTask both read as an empty table and so
     * skip the upload.
     */
    static synchronized int queryRecordsCount() {
        int ret = 0;
        if(database == null) {
            Logger.warn("queryRecordsCount: database wasn't initialized!");
            return 0;
        }

        if(!database.isOpen()) {
            Logger.warn("queryRecordsCount: database wasn't open!");
            return 0;
        }

        if (!beginTransactionSafely(database)) {
            return 0;
        } else {
            Cursor cursor;
            try {
                String sql = "SELECT count(*) FROM event_table";
                cursor = database.rawQuery(sql, null);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.error(e);
                return 0;
            } finally {
                endTransactionSafely(database);
            }

            if(cursor == null) {
                return 0;
            }

            try {
                // count(*) returns exactly one row, so on an empty table moveToFirst succeeds and
                // the result is 0.
                cursor.moveToFirst();
                ret = cursor.getInt(0);
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                cursor.close();
            }

            return ret;
        }
    }

    static synchronized void deleteRecordsByCount() {
        if(database == null) {
            Logger.warn("delRecordsByCount: database wasn't initialized!");
            return;
        }

        if(!database.isOpen()) {
            Logger.warn("delRecordsByCount: database wasn't open!");
            return;
        }

        if (!beginTransactionSafely(database)) {
            return;
        }

        try {
            if (pendingIds != null) {
                // All deletions share one transaction, so on an exception none of the batch is
                // removed.
                for (int i = 0; i < pendingIds.size(); ++i) {
                    String sql = "delete from event_table where _id = " + pendingIds.get(i);
                    database.execSQL(sql);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            endTransactionSafely(database);
        }
    }

    // Keeps the table at about 1000 rows by deleting the oldest ones.
    private static synchronized void trimOldRecords() {
        if(database == null) {
            Logger.warn("queryMaxDel: database wasn't initialized!");
            return;
        }

        if(!database.isOpen()) {
            Logger.warn("queryMaxDel: database wasn't open!");
            return;
        }

        Cursor cursor = null;
        if (!beginTransactionSafely(database)) {
            return;
        }

        try {
            // Selects every row with all columns only to count and walk them; the transaction
            // closes before the cursor is read.
            cursor = database.query("event_table", null, null, null, null, null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            endTransactionSafely(database);
        }

        if(cursor == null) {
            return;
        }

        try {
            if (cursor.getCount() > 1000) {
                int columnIndex;
                // For example, 1005 rows gives rowsToClear = 5.
                int rowsToClear = cursor.getCount() - 1000;
                int count = 0;
                // The delete happens before the counter check, so the loop removes rowsToClear + 1
                // rows: with 1005 rows it deletes 6 and leaves 999, and the following insert makes
                // 1000.
                while (cursor.moveToNext()) {
                    columnIndex = cursor.getColumnIndex("_id");
                    int id = cursor.getInt(columnIndex);
                    // deleteRecord also synchronizes on this class; Java monitors are reentrant,
                    // so calling it here on the same thread does not block.
                    EventDatabase.deleteRecord(id);
                    ++count;
                    if (count > rowsToClear) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            cursor.close();
        }

    }
}
