/*
 * Wraps the app's default SharedPreferences with typed getters and setters, one key per setting.
 * Every setter writes with commit(), which saves synchronously, and its boolean result is ignored.
 * Each getter falls back to a fixed default when nothing is stored, so first-run behaviour rests
 * on those defaults. Tag and location search histories each keep separate "my" and "all" lists,
 * joined into one string through StringUtils on save and split back on read.
 */
package com.quarera.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class PreferenceHelper {
    private static final String KEY_FIRST_TIME_START = "key_first_time_start";
    private static final String KEY_HAS_SELECT_ACTOR = "key_has_select_actor";
    private static final String KEY_CURRENT_ACTOR = "key_current_actor";
    private static final String KEY_EVENT_TAG_MY = "event_tag_my";//搜索，我的
    private static final String KEY_EVENT_TAG_ALL = "event_tag_all";//搜索，全部
    private static final String KEY_EVENT_LOCATION_MY = "event_location_my";//搜索，我的
    private static final String KEY_EVENT_LOCATION_ALL = "event_location_all";//搜索，全部
    private static final String KEY_PERMISSION_LOCATION = "key_show_location_help";
    private static final String KEY_JPUSH_REGISTER_ID = "key_jpush_register_id";
    private static final String KEY_CLEAN_FILE_DATE = "key_clean_file_date";// 上次清楚文件日期
    private static final String KEY_SHOW_LOCATION_REQUEST = "key_show_location_help";
    private static final String KEY_HAS_CLICK_BAG = "key_has_click_bag";

    /**
     * Returned by getCurrentActor whenever no actor has been saved.
     */
    private static final String KEY_CURRENT_ACTOR_DEFAULT = "yz";

    private static final String KEY_TSUKKOMI = "key_tsukkomi";
    private static final String KEY_CURRENT_READ = "key_current_read";
	
	/**是否需要做指引
	 */
	public static final String KEY_NEED_GO_2_GUIDE = "key_is_need_go_2_guide";
	/**
	 * Defaults to true, so this keeps reporting that the guide is needed until
	 * setNeedGo2GuideActivity(context, false) has been stored.
	 */
	public static final boolean isNeedGo2GuideActivity(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_NEED_GO_2_GUIDE, true);
	}
	
	public static final void setNeedGo2GuideActivity(Context context, boolean need){
		// commit blocks the calling thread until the write finishes, so on the main thread the
		// disk work happens there.
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean(KEY_NEED_GO_2_GUIDE, need).commit();
	}
	
	/**
	 * A null context makes this a no-op, and a null list stores an empty string rather than
	 * removing the key. isMy picks the my or all key, so the two histories never overwrite each
	 * other.
	 */
	public static final void saveEventTagRecord(Context context, List<String> tags, boolean isMy){
		if(context != null){
			String str = "";
			if(tags != null){
				// Passing an empty array lets toArray allocate a String[] of the list's size,
				// which is what toDbStr takes.
				str = StringUtils.toDbStr(tags.toArray(new String[]{}));
			}
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit().putString(isMy?KEY_EVENT_TAG_MY:KEY_EVENT_TAG_ALL, str).commit();
		}
	}
	
	/**
	 * Always returns a new, modifiable list, empty when context is null or when readDbConcatStr
	 * yields null; it reads with the same StringUtils pair that saveEventTagRecord writes with.
	 */
	public static final ArrayList<String> getEventTagRecord(Context context, boolean isMy){
		String[] tags = null;
		if(context != null){
			String str = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(isMy?KEY_EVENT_TAG_MY:KEY_EVENT_TAG_ALL, "");
			tags = StringUtils.readDbConcatStr(str);
		}
		ArrayList<String> array = new ArrayList<String>();
		if(tags != null){
			for(String tag: tags){
				array.add(tag);
			}
		}
		return array;
	}

	/**
	 * Same rules as saveEventTagRecord, but on the location keys: null context does nothing, null
	 * list stores "".
	 */
	public static final void saveEventLocationRecord(Context context, List<String> locations, boolean isMy){
		if(context != null){
			String str = "";
			if(locations != null){
				str = StringUtils.toDbStr(locations.toArray(new String[]{}));
			}
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit().putString(isMy?KEY_EVENT_LOCATION_MY:KEY_EVENT_LOCATION_ALL, str).commit();
		}
	}

	/**
	 * Mirrors getEventTagRecord on the location keys; the result is never null, only possibly
	 * empty.
	 */
	public static final ArrayList<String> getEventLocationRecord(Context context, boolean isMy){
		String[] locations = null;
		if(context != null){
			String str = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(isMy?KEY_EVENT_LOCATION_MY:KEY_EVENT_LOCATION_ALL, "");
			locations = StringUtils.readDbConcatStr(str);
		}
		ArrayList<String> array = new ArrayList<String>();
		if(locations != null){
			for(String tag: locations){
				array.add(tag);
			}
		}
		return array;
	}

    /**
     * 设置，， 是否显示过 打开定位功能 说明
     * @param context
     * @return
     */
    public static boolean hasShowLocationRequest(Context context){
        // Defaults to true when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_SHOW_LOCATION_REQUEST, true);
    }
    public static void setShowLocationRequest(Context context, boolean b){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(KEY_SHOW_LOCATION_REQUEST, b).commit();
    }

    /**
     * 允许定位权限
     * @param context
     * @return
     */
    public static boolean hasLocationPermission(Context context){
        return false;
    }
    public static void setLocationPermission(Context context, boolean b){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(KEY_SHOW_LOCATION_REQUEST, b).commit();
    }

    /**
     * 是否打开过粉色钻石
     * @param context
     * @return
     */
    public static boolean hasClickBag(Context context){
        // Reads false until setHasClickBag stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(KEY_HAS_CLICK_BAG, false);
    }

    public static void setHasClickBag(Context context, boolean b){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(KEY_HAS_CLICK_BAG, b).commit();
    }

    public static String getJpushRegisterId(Context context){
        // Returns an empty string, not null, when no id is stored; saving null removes the key, so
        // this reads "" again afterwards.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_JPUSH_REGISTER_ID,"");
    }

    public static void saveJpushRegisterId(Context context, String id){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(KEY_JPUSH_REGISTER_ID, id).commit();
    }

    /**
     * 上次清楚文件日期
     * @param context
     * @return
     */
    public static Long getCleanFileDate(Context context){
        // 0 means no clean date has been recorded; the primitive long is autoboxed to Long on
        // return.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(KEY_CLEAN_FILE_DATE, 0);
    }

    public static void saveCleanFileDate(Context context, Long currentTimMillis){
        // currentTimMillis is unboxed for putLong, so passing null throws NullPointerException
        // before anything is written.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong(KEY_CLEAN_FILE_DATE, currentTimMillis).commit();
    }

    public static void saveCurrentActor(Context context, String tag){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(KEY_CURRENT_ACTOR, tag).commit();
    }

    public static String getCurrentActor(Context context){
        // Never null: when nothing is stored, or after null was saved and the key removed,
        // KEY_CURRENT_ACTOR_DEFAULT comes back.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_CURRENT_ACTOR, KEY_CURRENT_ACTOR_DEFAULT);
    }

    public static void setHasSelectActor(Context context, boolean hasSelect){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(KEY_HAS_SELECT_ACTOR, hasSelect).commit();
    }

    public static boolean hasSelectActor(Context context){
        // Defaults to false, unlike isFirstStart, which defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_HAS_SELECT_ACTOR, false);
    }

    public static void saveCurrentRead(Context context, String tag){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(KEY_CURRENT_READ, tag).commit();
    }

    public static String getCurrentRead(Context context){
        // Null when nothing has been saved, so callers must check before use.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_CURRENT_READ, null);
    }

    public static final boolean isFirstStart(Context context){
        // Reads true until setFirstStart(context, false) has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_FIRST_TIME_START, true);
    }

    public static final void setFirstStart(Context context, boolean need){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(KEY_FIRST_TIME_START, need).commit();
    }

    public static final void setTsukkomi(Context context,String tsukkomi){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(KEY_TSUKKOMI, tsukkomi).commit();
    }
    public static final String getTsukkomi(Context context){
       // Null when no tsukkomi text is stored.
       return  PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_TSUKKOMI, null);


    }
}
