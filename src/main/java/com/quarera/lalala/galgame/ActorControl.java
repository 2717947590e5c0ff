/*
 * Keeps the selected actor's nickname in static state shared by the whole process. init loads it
 * from preferences, and the setter both persists a new choice and raises a change flag. Image
 * resources are found by appending that nickname to fixed name prefixes. getCurrentActor reads the
 * actor from GalControl's pool and falls back to the stored preference when the in-memory name is
 * empty. The change flag is raised by the setter and by getWelComeLoadImg, and is cleared only
 * through setIsShouldChangeActor.
 */
package com.quarera.lalala.galgame;

import android.content.Context;
import android.text.TextUtils;

import com.quarera.utils.PreferenceHelper;
import com.quarera.utils.ResourceUtils;

import java.util.Random;

public class ActorControl {
    /**
     * Null until init or the setter runs; the resource lookups below concatenate it as-is.
     */
    private static String sSelectActorNickName = null;
    private static boolean isShouldChange = false;

    public static String SHOW_GALGAME = "btn_gal_show_"; //以nickname为后缀
    public static String HIDE_GALGAME = "btn_gal_hide_"; //以nickname为后缀

    public static String GALGAME_ACTOR_NAME = "ic_subtitle_name_";//以nickname为后缀
    public static String GALGAME_ACTOR_SUBTITLE = "btn_subtitle_";//以nickname为后缀
    public static String GALGAME_ACTOR_POPUP = "bg_gal_active_";//以nickname为后缀

    public static String LOADING_EMPTY = "ic_empty_";//以nickname为后缀

    public static String[] WELCOME_LOADING = {"ic_loading_1_","ic_loading_2_","ic_loading_3_","ic_loading_4_"};

    public static void init(Context context) {
        sSelectActorNickName = PreferenceHelper.getCurrentActor(context);
    }

    public static String getsSelectActorNickName() {
        return sSelectActorNickName;
    }

    public static void setsSelectActorNickName(Context context, String mSelectActorName) {
        // The flag is raised before the name changes so readers of isShouldChangeActor learn a new
        // actor was picked; nothing here resets it.
        ActorControl.isShouldChange = true;
        ActorControl.sSelectActorNickName = mSelectActorName;
        PreferenceHelper.saveCurrentActor(context, mSelectActorName);
    }


    public static Actor getCurrentActor(Context context){
        // An empty in-memory name means init was not called or stored nothing, so the pool is
        // keyed by the nickname read straight from preferences.
        if(!TextUtils.isEmpty(ActorControl.sSelectActorNickName)){
            return GalControl.sActorPool.get(ActorControl.sSelectActorNickName);
        }else{
            String actorNickName = PreferenceHelper.getCurrentActor(context);
            return GalControl.sActorPool.get(actorNickName);
        }
    }

    public static int getCurrentActorEmptyImg(Context context){
        return ResourceUtils.getResource(context, LOADING_EMPTY+ActorControl.sSelectActorNickName);
    }

    public static int getCurrnetActorDefaultImg(Context context){
        // Cuts the emoji file name at its first dot to get a resource name, e.g. "ann_smile.png"
        // becomes "ann_smile"; the name is expected to contain a dot.
        return ResourceUtils.getResource(context, getCurrentActor(context).getEmojDefault().substring(0, getCurrentActor(context).getEmojDefault().indexOf(".")));
    }

    public static int getWelComeLoadImg(Context context){
        Random random=new Random();
        // nextInt(4) yields 0 to 3, picking one of the four loading prefixes, e.g. index 2 gives
        // "ic_loading_3_" plus the nickname.
        int index=random.nextInt(ActorControl.WELCOME_LOADING.length);
        ActorControl.isShouldChange = true;
        return ResourceUtils.getResource(context, ActorControl.WELCOME_LOADING[index]+ActorControl.sSelectActorNickName);
    }


    public static void setIsShouldChangeActor(boolean istrue){
        ActorControl.isShouldChange=istrue;
    }

    public static boolean isShouldChangeActor(){
        return ActorControl.isShouldChange;
    }



}
