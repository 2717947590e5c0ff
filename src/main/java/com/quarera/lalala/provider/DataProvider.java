/*
 * Exposes a local SQLite database of clubs, posts, post comments, friends, events, event comments,
 * files and messages through Android's ContentProvider interface. Each URI is mapped by
 * URI_MATCHER to an integer code, and getTableAndWhere turns that code into a table name plus a
 * WHERE clause that query, update and delete then pass to SQLite. Codes at or below
 * MAX_MATCH_WITHOUT_ACCOUNT_SYNC_ID limit rows to the current sync account or "guest_sync", and
 * codes above it limit rows to one _id. Insert fills in default timestamps and the account id
 * before writing, and every successful write notifies content observers. The nested DatabaseHelper
 * creates the schema on first open and walks older databases forward one version step at a time.
 */
package com.quarera.lalala.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.log.LogUtils;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {

    private static final String TAG = "DataProvider";

    /**
     * doDbUpgrade compares these constants by value, not by name: OLD_VERSION_120 holds 150 and
     * OLD_VERSION_150 holds 151, so a database stored at version 151 runs only the last two
     * upgrade steps.
     */
    public static final int OLD_VERSION_1 = 1;
    public static final int OLD_VERSION_120 = 150;
    public static final int OLD_VERSION_150 = 151;
    public static final int OLD_VERSION_160 = 160;
    /**
     * Passed to SQLiteOpenHelper; a database stored at a lower version triggers onUpgrade with
     * that stored version, and DatabaseHelper.onCreate builds tables whose columns already match
     * this version.
     */
    public static final int DATABASE_VERSION = 170;

    private static final String DATABASE_NAME = "documents.db";
    /**
     * Assigned in onCreate and shared by every instance method and by the static closeDatabase, so
     * closeDatabase needs onCreate to have run first or it throws a NullPointerException.
     */
    public static DatabaseHelper mOpenHelper;

    /**
     * Match codes come in groups per table: the base code, base + 2 for "/all", and a per-row "/#"
     * code above 1000; getTableAndWhere relies on that threshold to choose between the account
     * filter and the _id filter.
     */
    private static final int GROUP = 1;
    private static final int GROUP_ALL = 3;
    /**
     * 1001 is above MAX_MATCH_WITHOUT_ACCOUNT_SYNC_ID, so a "clubs/5" URI is filtered by "_id=5"
     * instead of by account.
     */
    private static final int GROUP_ID = 1001;
    private static final int MAX_MATCH_WITHOUT_ACCOUNT_SYNC_ID = 1000;//锁定不需要SYNC_ACCOUNT_ID的情况，确保新增不影响
    private static final int POST = 10;
    private static final int POST_ALL = 12;
    private static final int POST_UUID = 13;
    private static final int POST_ID = 1101;
    private static final int POST_COMMENT = 20;
    private static final int POST_COMMENT_ALL = 22;
    private static final int POST_COMMENT_ID = 1201;
    private static final int FRIENDS = 30;
    private static final int FRIENDS_ALL = 32;
    private static final int FRIENDS_ID = 1301;
    private static final int EVENT = 40;
    private static final int EVENT_ALL = 42;
    private static final int EVENT_ID = 1401;
    private static final int EVENT_COMMENT = 50;
    private static final int EVENT_COMMENT_ALL = 52;
    private static final int EVENT_COMMENT_ID = 1501;
    private static final int RFILE = 60;
    private static final int RFILE_ALL = 62;
    private static final int RFILE_ID = 1601;
    private static final int MESSAGE = 70;
    private static final int MESSAGE_ALL = 72;
    private static final int MESSAGE_ID = 1701;

    /**
     * Built once when the class loads; any URI it cannot match returns NO_MATCH, which every
     * switch below rejects with an IllegalStateException.
     */
    private static final UriMatcher URI_MATCHER;

    static {
        // "#" only matches a numeric segment, so "clubs/all" never collides with "clubs/#" and
        // resolves to GROUP_ALL, while "clubs/42" resolves to GROUP_ID.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(Acg.AUTHORITY, "clubs", GROUP);
        URI_MATCHER.addURI(Acg.AUTHORITY, "clubs/#", GROUP_ID);
        URI_MATCHER.addURI(Acg.AUTHORITY, "clubs/all", GROUP_ALL);
        URI_MATCHER.addURI(Acg.AUTHORITY, "posts", POST);
        URI_MATCHER.addURI(Acg.AUTHORITY, "posts/#", POST_ID);
        URI_MATCHER.addURI(Acg.AUTHORITY, "posts/all", POST_ALL);
        URI_MATCHER.addURI(Acg.AUTHORITY, "posts/uuid", POST_UUID);
        URI_MATCHER.addURI(Acg.AUTHORITY, "postcomments", POST_COMMENT);
        URI_MATCHER.addURI(Acg.AUTHORITY, "postcomments/#", POST_COMMENT_ID);
        URI_MATCHER.addURI(Acg.AUTHORITY, "postcomments/all", POST_COMMENT_ALL);
        URI_MATCHER.addURI(Acg.AUTHORITY, "friends", FRIENDS);
        URI_MATCHER.addURI(Acg.AUTHORITY, "friends/#", FRIENDS_ID);
        URI_MATCHER.addURI(Acg.AUTHORITY, "friends/all", FRIENDS_ALL);
        URI_MATCHER.addURI(Acg.AUTHORITY, "events", EVENT);
        URI_MATCHER.addURI(Acg.AUTHORITY, "events/#", EVENT_ID);
        URI_MATCHER.addURI(Acg.AUTHORITY, "events/all", EVENT_ALL);
        URI_MATCHER.addURI(Acg.AUTHORITY, "eventcomments", EVENT_COMMENT);
        URI_MATCHER.addURI(Acg.AUTHORITY, "eventcomments/#", EVENT_COMMENT_ID);
        URI_MATCHER.addURI(Acg.AUTHORITY, "eventcomments/all", EVENT_COMMENT_ALL);
        URI_MATCHER.addURI(Acg.AUTHORITY, "files", RFILE);
        URI_MATCHER.addURI(Acg.AUTHORITY, "files/#", RFILE_ID);
        URI_MATCHER.addURI(Acg.AUTHORITY, "files/all", RFILE_ALL);
        URI_MATCHER.addURI(Acg.AUTHORITY, "messages", MESSAGE);
        URI_MATCHER.addURI(Acg.AUTHORITY, "messages/#", MESSAGE_ID);
        URI_MATCHER.addURI(Acg.AUTHORITY, "messages/all", MESSAGE_ALL);
    }

    /**
     * Only constructs the helper; the database file itself is opened lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The base applyBatch dispatches each operation back to this provider's insert, update or
     * delete, which use the same helper and so join this transaction. If an operation throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the whole batch back. Failures
     * that insert, update or delete catch and log themselves do not reach here and do not cause a
     * rollback.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when the database cannot be opened or the SQLite query throws; otherwise
     * returns a cursor watching uri for changes.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor c = null;
        URI_MATCHER.match(uri);

        // Unknown URIs make getTableAndWhere throw IllegalStateException here, before any database
        // work, and that exception is not caught.
        String[] s = getTableAndWhere(uri, URI_MATCHER.match(uri), selection);
        SQLiteDatabase db;
        try {
            // An open failure is logged and reported to the caller as a null cursor instead of an
            // exception.
            db = mOpenHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            LogUtils.LOGE(TAG, "SQLiteException", e);
            return null;
        }

        try {
            // selectionArgs bind only to "?" placeholders in the caller's selection, because the
            // account, _id, uuid and frozen parts of s[1] are built with their values written
            // directly into the text.
            c = db.query(s[0], projection, s[1], selectionArgs, null, null, sortOrder);
            LogUtils.LOGD(TAG, "query " + uri + ", " + s[0] + "," + s[1] + " = " + c.getCount());

            // Lets the cursor be re-queried by observers when notifyChange fires on this uri,
            // which insert, update and delete all do after a successful write.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }


    /**
     * Chooses the table from the URI, fills missing default columns, writes one row and returns
     * its content URI built from the table's base URI plus the new row id. Returns null when the
     * row could not be written or the database could not be opened.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        Uri newUri = null;
        long rowId = 0;
        // Read on every call, so rows written after an account switch carry the new account id.
        String syncId = AccountHelper.getDBSyncAccountId(getContext());

        ContentValues values;

        // Works on a copy so the defaults added below do not show up in the caller's
        // ContentValues; a null argument becomes an empty set of values.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        String table = null;
        Uri contentUri = null;

        // One timestamp for every default column, so create_time, update_time and last_doc_time of
        // a new club are equal unless the caller supplied them.
        long now = System.currentTimeMillis();

        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();

            String hack = null;

            // Every code of a group, including the per-row and "/all" codes, inserts into the same
            // table; any id in the URI is ignored and SQLite assigns a new _id.
            final int match = URI_MATCHER.match(uri);
            switch (match) {

                case GROUP:
                case GROUP_ID:
                case GROUP_ALL: {
                    table = "clubs";
                    contentUri = Acg.Club.CONTENT_URI;

                    if (!values.containsKey("create_time")) {
                        values.put("create_time", now);
                    }
                    if (!values.containsKey("update_time")) {
                        values.put("update_time", now);
                    }
                    if (!values.containsKey("last_doc_time")) {
                        values.put("last_doc_time", now);
                    }
                    if (!values.containsKey("title")) {
                        values.put("title", "");
                    }

                    // Inserting through an "/all" URI leaves sync_account_id unset unless the
                    // caller supplied it; the same rule repeats for every table below.
                    if (match != GROUP_ALL) {
                        if (!values.containsKey("sync_account_id")) {
                            values.put("sync_account_id", syncId);
                        }
                    }
                    break;
                }

                case POST:
                case POST_ID:
                case POST_ALL:
                case POST_UUID: {
                    table = "posts";
                    contentUri = Acg.Doc.CONTENT_URI;

                    if (!values.containsKey("create_time")) {
                        values.put("create_time", now);
                    }
                    if (!values.containsKey("update_time")) {
                        values.put("update_time", now);
                    }

                    if (match != POST_ALL) {
                        if (!values.containsKey("sync_account_id")) {
                            values.put("sync_account_id", syncId);
                        }
                    }
                    break;
                }

                case POST_COMMENT:
                case POST_COMMENT_ID:
                case POST_COMMENT_ALL: {
                    table = "postcomments";
                    contentUri = Acg.DocComment.CONTENT_URI;

                    if (!values.containsKey("create_time")) {
                        values.put("create_time", now);
                    }

                    if (match != POST_COMMENT_ALL) {
                        if (!values.containsKey("sync_account_id")) {
                            values.put("sync_account_id", syncId);
                        }
                    }
                    break;
                }
                case FRIENDS:
                case FRIENDS_ID:
                case FRIENDS_ALL: {
                    table = "friends";
                    contentUri = Acg.Person.CONTENT_URI;

                    if (match != FRIENDS_ALL) {
                        if (!values.containsKey("sync_account_id")) {
                            values.put("sync_account_id", syncId);
                        }
                    }
                    break;
                }
                case EVENT:
                case EVENT_ID:
                case EVENT_ALL: {
                    table = "events";
                    contentUri = Acg.Event.CONTENT_URI;

                    if (match != EVENT_ALL) {
                        if (!values.containsKey("sync_account_id")) {
                            values.put("sync_account_id", syncId);
                        }
                    }
                    break;
                }
                case EVENT_COMMENT:
                case EVENT_COMMENT_ID:
                case EVENT_COMMENT_ALL: {
                    table = "eventcomments";
                    contentUri = Acg.EventComment.CONTENT_URI;

                    if (!values.containsKey("create_time")) {
                        values.put("create_time", now);
                    }
                    if (!values.containsKey("update_time")) {
                        values.put("update_time", now);
                    }

                    if (match != EVENT_COMMENT_ALL) {
                        if (!values.containsKey("sync_account_id")) {
                            values.put("sync_account_id", syncId);
                        }
                    }
                    break;
                }
                case RFILE:
                case RFILE_ID:
                case RFILE_ALL: {
                    table = "files";
                    contentUri = Acg.RFile.CONTENT_URI;

                    if (match != RFILE_ALL) {
                        if (!values.containsKey("sync_account_id")) {
                            values.put("sync_account_id", syncId);
                        }
                    }
                    break;
                }
                case MESSAGE:
                case MESSAGE_ID:
                case MESSAGE_ALL: {
                    table = "messages";
                    contentUri = Acg.Message.CONTENT_URI;

                    if (match != MESSAGE_ALL) {
                        if (!values.containsKey("sync_account_id")) {
                            values.put("sync_account_id", syncId);
                        }
                    }
                    break;
                }
                // Thrown past the SQLiteException catch below, so an unknown URI reaches the
                // caller as an exception instead of a null result.
                default: {
                    throw new IllegalStateException("insert Unknown URL " + uri);
                }
            }//switch

            try {
                // SQLiteDatabase.insert reports its own SQL errors by returning -1, so a failed
                // write leaves rowId non-positive and the method returns null.
                rowId = db.insert(table, hack, values);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }

            // SQLite row ids start at 1, so only a positive id means a row was written.
            if (rowId > 0) {
                newUri = ContentUris.withAppendedId(contentUri, rowId);
            }

            if (newUri != null) {
                // Only the new row's URI is notified here; observers registered on a table's base
                // URI with notifyForDescendants set also receive it.
                getContext().getContentResolver().notifyChange(newUri, null);
            }

        } catch (SQLiteException e) {
            // Catches getWritableDatabase failures; newUri is still null at that point, so the
            // caller gets null.
            LogUtils.LOGE(TAG, e);
        }

        return newUri;
    }

    /**
     * Deletes the rows that getTableAndWhere's filter and the caller's selection both match, and
     * returns how many were removed (0 when SQLite throws).
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        String[] tableWhere = getTableAndWhere(uri, match, selection);

        // Outside the try, so a database that cannot be opened raises to the caller here, unlike
        // in query and insert.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count = 0;
        try {
            count = db.delete(tableWhere[0], tableWhere[1], selectionArgs);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        // Notifies only when rows were actually removed, then also notifies the table's base and
        // "/all" URIs so observers of those list URIs refresh too.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            basicNotifyChange(uri);
        }

        return count;
    }

    /**
     * Updates rows matched by the same filter as query and delete and returns the changed-row
     * count, which is 0 on any caught failure, including a null values argument.
     */
    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        int count = 0;

        String[] tableWhere;

        int match = URI_MATCHER.match(uri);
        tableWhere = getTableAndWhere(uri, match, selection);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        try {
            // Unlike insert, this adds the account id for every route, "/all" included, so an
            // update without that key also rewrites each matched row's sync_account_id to the
            // current account.
            if (!values.containsKey("sync_account_id")) {
                values.put("sync_account_id", AccountHelper.getDBSyncAccountId(getContext()));
            }

            count = db.update(tableWhere[0], values, tableWhere[1], selectionArgs);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        // Same notification pattern as delete: the exact uri first, then the base and "/all" URIs
        // of the table.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            basicNotifyChange(uri);
        }
        return count;
    }

    /**
     * Opens the database first if it is not already open, then closes it; a later call through the
     * provider reopens it lazily.
     */
    public static void closeDatabase() {
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            if (db.isOpen()) {
                db.close();
            }
        } catch (SQLiteException e) {
            LogUtils.LOGE(TAG, "SQLiteException", e);
        }
    }

    /**
     * Returns {table, where} for a match code. Example: code POST with a null selection and
     * account id "abc" gives where (sync_account_id = "abc" or sync_account_id="guest_sync") and
     * (frozen_status!="Y" or frozen_status is null). Code POST_ID for "posts/7" gives "_id=7 and
     * (frozen_status!=...)". A non-empty selection is then ANDed on.
     */
    private String[] getTableAndWhere(Uri uri, int id, String selection) {
        String table = null;
        String where = null;

        String syncId = AccountHelper.getDBSyncAccountId(getContext());

        // Codes at or below 1000 are the base, "/all" and "posts/uuid" routes and get the account
        // filter; per-row codes above 1000 get the _id filter instead.
        if (id <= MAX_MATCH_WITHOUT_ACCOUNT_SYNC_ID) {
            // If the caller's selection already mentions sync_account_id, where stays null so the
            // caller's own account condition is the only one applied.
            if (selection == null || (selection != null && !selection.contains("sync_account_id"))) {
                where = "(sync_account_id = \"" + syncId + "\" or sync_account_id=\"guest_sync\")";
            }
        } else {
            where = "_id=" + uri.getLastPathSegment();

        }

        // Unknown codes, including UriMatcher.NO_MATCH, fall to default and throw, so every caller
        // fails before touching the database.
        switch (id) {
            case GROUP:
            case GROUP_ALL:
            case GROUP_ID:
                table = "clubs";
                where = addFrozenJudgement(where);
                break;
            case POST:
            case POST_ALL:
            case POST_ID:
                table = "posts";
                where = addFrozenJudgement(where);
                break;
            // Replaces the account filter built above with an equality on the uuid column against
            // the URI's last path segment; because that text contains "uuid", addFrozenJudgement
            // leaves it unchanged.
            case POST_UUID:
                where = "uuid=\"" + uri.getLastPathSegment() + "\"";
                table = "posts";
                where = addFrozenJudgement(where);
                break;
            case POST_COMMENT:
            case POST_COMMENT_ALL:
            case POST_COMMENT_ID:
                table = "postcomments";
                where = addFrozenJudgement(where);
                break;
            case FRIENDS:
            case FRIENDS_ALL:
            case FRIENDS_ID:
                table = "friends";
                where = addFrozenJudgement(where);
                break;
            case EVENT:
            case EVENT_ALL:
            case EVENT_ID:
                table = "events";
                where = addFrozenJudgement(where);
                break;
            case EVENT_COMMENT:
            case EVENT_COMMENT_ALL:
            case EVENT_COMMENT_ID:
                table = "eventcomments";
                where = addFrozenJudgement(where);
                break;
            // Files and messages get no frozen_status condition, and their CREATE statements
            // define no such column.
            case RFILE:
            case RFILE_ALL:
            case RFILE_ID:
                table = "files";
                break;
            case MESSAGE:
            case MESSAGE_ALL:
            case MESSAGE_ID:
                table = "messages";
                break;
            default:
                throw new IllegalStateException("getTableAndWhere Unknown URL " + uri);
        }

        // The caller's selection is wrapped in parentheses so that any OR inside it cannot escape
        // the built filter; an empty selection adds nothing.
        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(where)) {
                where = "(" + where + ") AND (" + selection + ")";
            } else {
                where = selection;
            }
        }

        return new String[]{table, where};
    }

    /**
     * Appends a condition keeping rows whose frozen_status is anything but "Y", NULL included. A
     * null or empty input becomes just that condition, e.g. null becomes (frozen_status!="Y" or
     * frozen_status is null).
     */
    private String addFrozenJudgement(String where) {
        // A clause that already mentions uuid is returned as is, so lookups by uuid can still find
        // frozen rows.
        if (where == null || !where.contains("uuid")) {
            String frozenStr = "(frozen_status!=\"Y\" or frozen_status is null)";
            if (!TextUtils.isEmpty(where)) {
                where = where + " and " + frozenStr;
            } else {
                where = frozenStr;
            }
        }
        return where;
    }

    /**
     * Notifies both the base URI and the "/all" URI of the table behind uri, so observers of
     * either list refresh after a write through any of that table's routes.
     */
    private void basicNotifyChange(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            // FOR CLUBS
            case GROUP:
            case GROUP_ALL:
            case GROUP_ID:
                getContext().getContentResolver().notifyChange(Acg.Club.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Acg.Club.CONTENT_ALL_URI, null);
                break;
            // FOR POST DOC
            case POST:
            case POST_ALL:
            case POST_ID:
                getContext().getContentResolver().notifyChange(Acg.Doc.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Acg.Doc.CONTENT_ALL_URI, null);
                break;
            // Writes through "posts/uuid" notify only the exact uri, which delete and update have
            // already done before calling here.
            case POST_UUID:
                break;
            case POST_COMMENT:
            case POST_COMMENT_ALL:
            case POST_COMMENT_ID:
                getContext().getContentResolver().notifyChange(Acg.DocComment.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Acg.DocComment.CONTENT_ALL_URI, null);
                break;
            case FRIENDS:
            case FRIENDS_ALL:
            case FRIENDS_ID:
                getContext().getContentResolver().notifyChange(Acg.Person.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Acg.Person.CONTENT_ALL_URI, null);
                break;
            case EVENT:
            case EVENT_ALL:
            case EVENT_ID:
                getContext().getContentResolver().notifyChange(Acg.Event.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Acg.Event.CONTENT_ALL_URI, null);
                break;
            case EVENT_COMMENT:
            case EVENT_COMMENT_ALL:
            case EVENT_COMMENT_ID:
                getContext().getContentResolver().notifyChange(Acg.EventComment.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Acg.EventComment.CONTENT_ALL_URI, null);
                break;
            case RFILE:
            case RFILE_ALL:
            case RFILE_ID:
                getContext().getContentResolver().notifyChange(Acg.RFile.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Acg.RFile.CONTENT_ALL_URI, null);
                break;
            case MESSAGE:
            case MESSAGE_ALL:
            case MESSAGE_ID:
                getContext().getContentResolver().notifyChange(Acg.Message.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Acg.Message.CONTENT_ALL_URI, null);
                break;
            // Callers have already passed this uri through getTableAndWhere, which throws first
            // for any code this switch does not know.
            default:
                throw new IllegalStateException("getTableAndWhere Unknown URL " + uri);
        }
    }

    /**
     * Owns the schema: creates all tables on a fresh install and walks older versions forward in
     * onUpgrade, both run by SQLiteOpenHelper inside a transaction when the database is first
     * opened.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        Context mContext;

        /**
         * Names the file DATABASE_NAME and passes a null CursorFactory, so standard SQLite cursors
         * are used.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Runs only when the database file has no version yet; the CREATE statements already
         * contain every column that the upgrade steps add, so fresh and upgraded databases end up
         * with the same columns.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtils.LOGE(TAG, "DatabaseHelper onCreate db path " + db.getPath());
            createTableClub(db);
            createTableDoc(db);
            createTablePostComment(db);
            createTableEvent(db);
            createTableEventComment(db);
            createTablePerson(db);
            createTableMessage(db);
            createTableRFile(db);
        }

        /**
         * The time spent is measured around doDbUpgrade only and logged in milliseconds.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.LOGE(TAG, "onUpgrade oldVersion: " + oldVersion + " newVersion=" + newVersion + db.getPath());
            long start = System.currentTimeMillis();
            doDbUpgrade(db, oldVersion);
            start = System.currentTimeMillis() - start;
            LogUtils.LOGI(TAG, "onUpgrade consume: " + start + db.getPath());
        }

        /**
         * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade; here
         * the existing schema is kept unchanged and only the event is logged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.LOGE(TAG, "onDowngrade oldVersion: " + oldVersion + " newVersion=" + newVersion + db.getPath());
        }

        /**
         * Each step rewrites oldVersion so the next if also fires, chaining the upgrades. Example:
         * a stored version 1 runs all four steps, 150 runs the last three, 151 the last two and
         * 160 only the last. Any other stored version runs no step.
         */
        private static void doDbUpgrade(SQLiteDatabase db, int oldVersion) {
            if (oldVersion == OLD_VERSION_1) {
                upgradeDb1ToDb120(db);
                oldVersion = OLD_VERSION_120;// update version after upgrade
            }
            if (oldVersion == OLD_VERSION_120) {
                upgradeDb120ToDb150(db);
                oldVersion = OLD_VERSION_150;// update version after upgrade
            }
            if (oldVersion == OLD_VERSION_150) {
                upgradeDb150ToDb160(db);
                oldVersion = OLD_VERSION_160;// update version after upgrade
            }
            if (oldVersion == OLD_VERSION_160) {
                upgradeDb160ToDb170(db);
            }
        }

        /**
         * Statements run in order inside one try, so the first ALTER that fails (for instance on a
         * column that already exists) skips the rest of this step, while later steps still run.
         */
        private static void upgradeDb1ToDb120(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE clubs ADD type_role TEXT;");
                db.execSQL("ALTER TABLE clubs ADD bg_uuid TEXT;");
                db.execSQL("ALTER TABLE clubs ADD bg_width INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE clubs ADD bg_height INTEGER DEFAULT 0;");

                db.execSQL("ALTER TABLE posts ADD top_status TEXT;");
                db.execSQL("ALTER TABLE posts ADD content_type TEXT;");
                db.execSQL("ALTER TABLE posts ADD vedio_url TEXT;");
                db.execSQL("ALTER TABLE posts ADD vote_choice TEXT;");
                db.execSQL("ALTER TABLE posts ADD vote_status TEXT;");
                db.execSQL("ALTER TABLE posts ADD vote_people_num INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE posts ADD icons TEXT;");

                db.execSQL("ALTER TABLE friends ADD icon TEXT;");

                db.execSQL("ALTER TABLE events ADD icon TEXT;");

                db.execSQL("ALTER TABLE messages ADD icon TEXT;");

                db.execSQL("ALTER TABLE events ADD type TEXT;");
                db.execSQL("ALTER TABLE events ADD type_color INTEGER DEFAULT 0;");
            } catch (SQLException e) {
                LogUtils.LOGE(TAG, "SQLiteException", e);
            }
        }

        /**
         * Same failure rule as the previous step; the friends level columns are added first, so a
         * failure there skips the events, posts, messages and clubs columns of this step.
         */
        private static void upgradeDb120ToDb150(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE friends ADD level INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE friends ADD level_name TEXT;");
                db.execSQL("ALTER TABLE friends ADD level_score INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE friends ADD level_score_end INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE friends ADD score INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE friends ADD level_color INTEGER DEFAULT 0;");

                db.execSQL("ALTER TABLE events ADD club_uuid TEXT;");

                db.execSQL("ALTER TABLE posts ADD club_name TEXT;");

                db.execSQL("ALTER TABLE messages ADD doc_content TEXT;");
                db.execSQL("ALTER TABLE messages ADD club_name TEXT;");

                db.execSQL("ALTER TABLE clubs ADD list_bg_uuid TEXT;");
                db.execSQL("ALTER TABLE clubs ADD list_bg_width INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE clubs ADD list_bg_height INTEGER DEFAULT 0;");
            } catch (SQLException e) {
                LogUtils.LOGE(TAG, "SQLiteException", e);
            }
        }

        /**
         * Adds the single tags column to posts; a failure is logged and the chain goes on to the
         * next step.
         */
        private static void upgradeDb150ToDb160(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE posts ADD doc_tags TEXT;");
            } catch (SQLException e) {
                LogUtils.LOGE(TAG, "SQLiteException", e);
            }
        }

        /**
         * The -1 defaults here match the defaults in createTableEvent, so upgraded and freshly
         * created event tables give the same value when these columns are left unset.
         */
        private static void upgradeDb160ToDb170(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE events ADD doc_uuid TEXT;");
                db.execSQL("ALTER TABLE events ADD chapter_num INTEGER DEFAULT -1;");
                db.execSQL("ALTER TABLE events ADD end_status TEXT;");
                db.execSQL("ALTER TABLE events ADD hot_size INTEGER DEFAULT -1;");
            } catch (SQLException e) {
                LogUtils.LOGE(TAG, "SQLiteException", e);
            }
        }

        /**
         * IF NOT EXISTS makes a second run on an existing database a no-op instead of an error;
         * the same holds for every CREATE statement below.
         */
        private static void createTableClub(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS clubs("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT ,"
                    + "sync_account_id TEXT ,"
                    + "title TEXT ,"
                    + "description TEXT ,"
                    + "type TEXT ,"
                    + "type_role TEXT ,"
                    + "recommand TEXT ,"
                    + "icon_uuid TEXT ,"
                    + "bg_uuid TEXT ,"
                    + "bg_width INTEGER DEFAULT 0,"
                    + "bg_height INTEGER DEFAULT 0,"
                    + "list_bg_uuid TEXT ,"
                    + "list_bg_width INTEGER DEFAULT 0,"
                    + "list_bg_height INTEGER DEFAULT 0,"
                    + "relation INTEGER DEFAULT 0,"
                    + "active_status TEXT,"
                    + "active_time INTEGER DEFAULT 0,"
                    + "frozen_status TEXT,"
                    + "frozen_time INTEGER DEFAULT 0,"
                    + "creator_id TEXT ,"
                    + "create_time INTEGER DEFAULT 0,"
                    + "update_user TEXT ,"
                    + "update_time INTEGER DEFAULT 0,"
                    + "last_doc_time INTEGER DEFAULT 0,"
                    + "gift_num INTEGER DEFAULT 0,"
                    + "follower_num INTEGER DEFAULT 0,"
                    + "post_num INTEGER DEFAULT 0,"
                    + "doc_num_local_readed INTEGER DEFAULT 0,"
                    + "top_status TEXT,"
                    + "top_start_time INTEGER DEFAULT 0,"
                    + "top_end_time INTEGER DEFAULT 0,"
                    + "top_num INTEGER DEFAULT 0,"
                    + "hot_num INTEGER DEFAULT 0,"
                    + "version INTEGER DEFAULT 0,"
                    + "tag TEXT ,"
                    + "extra_data_1 TEXT ,"
                    + "extra_data_2 TEXT"
                    + ");");
        }

        /**
         * title, content and the other text columns have no NOT NULL rule, so insert's defaults
         * are limited to create_time, update_time and sync_account_id.
         */
        private static void createTableDoc(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS posts("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT ,"
                    + "sync_account_id TEXT ,"
                    + "creator_id TEXT ,"
                    + "creator_icon_uuid TEXT ,"
                    + "creator_nickname TEXT ,"
                    + "create_time INTEGER DEFAULT 0,"
                    + "update_time INTEGER DEFAULT 0,"
                    + "title TEXT ,"
                    + "club_name TEXT ,"
                    + "content TEXT ,"
                    + "content_type TEXT,"
                    + "vote_choice TEXT,"
                    + "vote_status TEXT,"
                    + "vote_people_num INTEGER DEFAULT 0,"
                    + "vedio_url TEXT,"
                    + "url TEXT ,"
                    + "club_id TEXT ,"
                    + "icon_uuid TEXT ,"
                    + "icons TEXT ,"
                    + "local_read_time INTEGER DEFAULT 0,"
                    + "recommand INTEGER DEFAULT 0,"
                    + "active_status TEXT,"
                    + "active_time INTEGER DEFAULT 0,"
                    + "frozen_status TEXT,"
                    + "frozen_time INTEGER DEFAULT 0,"
                    + "nice_status TEXT,"
                    + "share_status TEXT,"
                    + "top_status TEXT,"
                    + "gift_num INTEGER DEFAULT 0,"
                    + "read_num INTEGER DEFAULT 0,"
                    + "comment_num INTEGER DEFAULT 0,"
                    + "liker_id TEXT ,"
                    + "doc_tags TEXT ,"
                    + "version INTEGER DEFAULT 0,"
                    + "extra_data_1 TEXT ,"
                    + "extra_data_2 TEXT"
                    + ");");
        }

        /**
         * Holds the level columns that upgradeDb120ToDb150 adds to older databases, with the same
         * 0 defaults.
         */
        private static void createTablePerson(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS friends("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT ,"
                    + "sync_account_id TEXT ,"
                    + "account TEXT ,"
                    + "male TEXT ,"
                    + "name TEXT ,"
                    + "remark_name TEXT ,"
                    + "icon_uuid TEXT ,"
                    + "icon TEXT ,"
                    + "relation INTEGER DEFAULT 0,"
                    + "signature TEXT ,"
                    + "intent_time INTEGER DEFAULT 0,"
                    + "birthday INTEGER DEFAULT 0,"
                    + "level_score_end INTEGER DEFAULT 0,"
                    + "level_score INTEGER DEFAULT 0,"
                    + "level INTEGER DEFAULT 0,"
                    + "score INTEGER DEFAULT 0,"
                    + "level_color INTEGER DEFAULT 0,"
                    + "level_name TEXT ,"
                    + "active_status TEXT,"
                    + "active_time INTEGER DEFAULT 0,"
                    + "frozen_status TEXT,"
                    + "frozen_time INTEGER DEFAULT 0,"
                    + "version INTEGER DEFAULT 0,"
                    + "extra_data_1 TEXT ,"
                    + "extra_data_2 TEXT"
                    + ");");
        }

        /**
         * chapter_num and hot_size default to -1 while the other integer columns default to 0;
         * relation has no default and stays NULL when unset.
         */
        private static void createTableEvent(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS events("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT ,"
                    + "sync_account_id TEXT ,"
                    + "text TEXT ,"
                    + "brief TEXT ,"
                    + "url TEXT ,"
                    + "share_url TEXT,"
                    + "icon_uuid TEXT ,"
                    + "club_uuid TEXT ,"
                    + "doc_uuid TEXT ,"
                    + "chapter_num INTEGER DEFAULT -1 ,"
                    + "end_status TEXT ,"
                    + "hot_size INTEGER DEFAULT -1 ,"
                    + "icon TEXT ,"
                    + "status INTEGER DEFAULT 0,"
                    + "creator_id TEXT ,"
                    + "relation INTEGER,"
                    + "tag TEXT ,"
                    + "type TEXT ,"
                    + "type_color INTEGER DEFAULT 0,"
                    + "start_time INTEGER DEFAULT 0,"
                    + "end_time INTEGER DEFAULT 0,"
                    + "followers_id TEXT ,"
                    + "active_status TEXT,"
                    + "active_time INTEGER DEFAULT 0,"
                    + "frozen_status TEXT,"
                    + "frozen_time INTEGER DEFAULT 0,"
                    + "version INTEGER DEFAULT 0,"
                    + "extra_data_1 TEXT ,"
                    + "extra_data_2 TEXT"
                    + ");");
        }

        /**
         * post_id is declared as a reference to posts(_id); SQLite only enforces such references
         * when foreign key support is turned on for the connection.
         */
        private static void createTablePostComment(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS postcomments("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT ,"
                    + "sync_account_id TEXT ,"
                    + "content TEXT ,"
                    + "status INTEGER DEFAULT 0,"
                    + "post_id INTEGER REFERENCES posts(_id),"
                    + "creator_id TEXT ,"
                    + "reply_id TEXT ,"
                    + "create_time INTEGER DEFAULT 0,"
                    + "active_status TEXT,"
                    + "active_time INTEGER DEFAULT 0,"
                    + "frozen_status TEXT,"
                    + "frozen_time INTEGER DEFAULT 0,"
                    + "extra_data_1 TEXT ,"
                    + "extra_data_2 TEXT"
                    + ");");
        }

        private static void createPostCommentTrigger(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS "
                    + "postcomments_cleanup DELETE ON posts"
                    + " BEGIN DELETE FROM postcomments WHERE "
                    + "post_id = old._id;"
                    + "SELECT _DELETE_FILE(old.thumb);END");
        }

        private static void createEventCommentTrigger(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS "
                    + "documents_cleanup DELETE ON events"
                    + " BEGIN DELETE FROM eventcomments WHERE "
                    + "event_id = old._id;"
                    + "SELECT _DELETE_FILE(old.thumb);END");
        }

        private static void createTableEventComment(SQLiteDatabase db) {
        }

        /**
         * Has no frozen_status column, matching getTableAndWhere adding no frozen condition for
         * files.
         */
        private static void createTableRFile(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS files("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT ,"
                    + "sync_account_id TEXT ,"
                    + "path TEXT ,"
                    + "thumb_path TEXT ,"
                    + "url TEXT ,"
                    + "width INTEGER DEFAULT 0,"
                    + "height INTEGER DEFAULT 0"
                    + ");");
        }

        /**
         * Unlike the other tables there is no uuid column here, and no frozen_status either, so
         * only the account or _id filter applies to messages.
         */
        private static void createTableMessage(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS messages("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "sync_account_id TEXT ,"
                    + "text TEXT ,"
                    + "content TEXT ,"
                    + "has_read INTEGER DEFAULT 0,"
                    + "icon_uuid TEXT ,"
                    + "icon TEXT ,"
                    + "target_extra TEXT ,"
                    + "news_num INTEGER DEFAULT 0,"
                    + "time INTEGER DEFAULT 0,"
                    + "target_uuid TEXT ,"
                    + "type INTEGER DEFAULT 0,"
                    + "club_name TEXT ,"
                    + "doc_content TEXT ,"
                    + "extra_data_1 TEXT ,"
                    + "extra_data_2 TEXT"
                    + ");");
        }

    }

}
