/*
 * Records, for each combination of package, class and share type, the last time something was
 * shared through that target, in a private SQLite table, and reads those rows back. The public
 * updateSharedLastTime stamps the current time and hands off to a private overload that updates
 * the matching row or inserts one when none matched. querySharedApps passes the caller's
 * projection, selection and order straight to a query on the same table. dumpToThisDB copies rows
 * from another cursor through that same update-or-insert path, keeping their original times. All
 * access goes through one lazily created helper that creates the table the first time the database
 * file is opened.
 */
package com.quarera.utils.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quarera.log.LogUtils;

public final class SharedApps implements BaseColumns
{
    private static final String TAG = "SharedApps";
    public static final long	   DEFAULT_ACCOUNT_ID = -1L;

    /* database */
    public static final String TABLE_NAME = "sharedapps";
    /**
     * Newest share first; callers can pass this as the orderBy of querySharedApps.
     */
    public static final String DEFAULT_SORT_ORDER = "last_share_time DESC";

    /* columns */
    public static final String    PACKAGE_NAME 	= "package_name";
    public static final String    CLASS_NAME   	= "class_name";
    public static final String    LAST_SHARE_TIME 	=  "last_share_time";
    /**
     * Together with the package and class columns, this type identifies one row.
     */
    public static final String    TYPE    	  	= "share_type";

    /* package type */
    public static final int           TYPE_JPG    	= 1;
    public static final int           TYPE_PDF    	= 2;
    public static final int           TYPE_ZIP    	= 3;
    public static final int           TYPE_JPGS    	= 4;
    public static final int           TYPE_TEXT    	= 5;
    public static final int           TYPE_WEBSITE    	= 6;
    public static final int           TYPE_OTHER    	= 7;

    /**
     * The stamp is wall-clock milliseconds.
     */
    public static void updateSharedLastTime(Context context ,int type, String packageName, String className) {
        long sharedTime = System.currentTimeMillis();
        updateSharedLastTime(context, type, packageName, className, sharedTime);
    }

    private static void updateSharedLastTime(Context context ,int type, String packageName, String className, long sharedLastTime) {

        // At first only the time goes into values, so the update changes nothing but that column;
        // the key columns are added only on the insert path.
        ContentValues values = new ContentValues();
        values.put(LAST_SHARE_TIME, sharedLastTime);

        ShareAppsOpenHelper sharedappHelper = ShareAppsOpenHelper.getInstance(context);
        SQLiteDatabase db = sharedappHelper.getWritableDatabase();

        if(db != null){

            // The type is passed as text because selectionArgs are strings.
            int count = db.update(TABLE_NAME, values, PACKAGE_NAME + "=? and "+CLASS_NAME+"=? and "+TYPE +"=?"
                    , new String[]{packageName, className,""+ type});
            // No row for this triple yet, so insert one. For example, the first share to a target
            // with type 1 inserts a row, and a later share with the same type only moves its time
            // forward.
            if(count == 0){
                values.put(PACKAGE_NAME, packageName);
                values.put(CLASS_NAME, className);
                values.put(TYPE, type);
                // insert returns -1 when it fails; that result is only logged.
                long ret = db.insert(TABLE_NAME, null, values);
                LogUtils.LOGD(TAG,"insertSharedApp packageName = "+packageName+" = "+ret);
            }else{
                LogUtils.LOGD(TAG,"updateSharedApp packageName = "+packageName + ", className = " + className+" = "+count);
            }
        }else{
            LogUtils.LOGD(TAG,"updateSharedLastTime db = null");
        }
    }

    /**
     * Returns null if no database is available; otherwise the caller owns the cursor and must
     * close it.
     */
    public static Cursor querySharedApps(Context context,  String[] projection, String selection, String[] selectionArgs, String orderBy){

        Cursor cursor = null;
        ShareAppsOpenHelper sharedappHelper = ShareAppsOpenHelper.getInstance(context);
        SQLiteDatabase db = sharedappHelper.getReadableDatabase();
        if(db != null){
            // A null orderBy leaves the order to SQLite, so pass DEFAULT_SORT_ORDER to get the
            // newest first.
            cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, orderBy);
        }

        return cursor;
    }

    /**
     * The source cursor must carry all four columns by name. Its rows go through the
     * update-or-insert path, so rows repeating a triple collapse into one row that holds the last
     * time read.
     */
    public static void dumpToThisDB(Context context,  Cursor cursor){
        int count = 0;
        long t1 = System.currentTimeMillis();
        if (cursor != null){
            while(cursor.moveToNext()){

                int type = cursor.getInt((cursor.getColumnIndex(TYPE)));
                String packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
                String className = cursor.getString(cursor.getColumnIndex(CLASS_NAME));
                long lastShareTime = cursor.getLong(cursor.getColumnIndex(LAST_SHARE_TIME));
                updateSharedLastTime(context,type,packageName,className,lastShareTime);
                count++;
            }

            // The cursor passed in is closed here, so the caller must not use it afterwards.
            cursor.close();
        }
        long t2 = System.currentTimeMillis();

        LogUtils.LOGD(TAG,"dumpToThisDB count = "+count +" cost  "+(t2-t1));
    }


    private static class ShareAppsOpenHelper extends SQLiteOpenHelper
    {
        final static String DATABASE_NAME = TABLE_NAME;
        final static int    DATABASE_VERSION = 1;

        /**
         * Created on the first getInstance call and then kept, so the context passed to later
         * calls is ignored.
         */
        private static ShareAppsOpenHelper sInstance;

        private static ShareAppsOpenHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new ShareAppsOpenHelper(context);
            }
            return sInstance;
        }

        private ShareAppsOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file is first created, which makes the table exist before
         * any update or query.
         */
        @Override public void onCreate(SQLiteDatabase db)
        {
            createSharedAppsTable(db);
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }

        private void createSharedAppsTable(SQLiteDatabase db)
        {
            // The table has no unique constraint on package, class and type; one row per triple
            // depends only on the update-then-insert order in updateSharedLastTime.
            String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + PACKAGE_NAME
                    + " TEXT," + CLASS_NAME
                    + " TEXT," + LAST_SHARE_TIME
                    + " LONG," + TYPE
                    + " INTEGER);";
            db.execSQL(sql);
        }
    }
}
