/*
 * Builds a popup list menu from a set of item ids and sends clicks on it to other screens. Either
 * constructor picks the ids (a fixed club-square set, a fixed club-page set, or ids passed in) and
 * calls initMenu. initMenu labels each id from a string map, keeps only ids that have a label, and
 * wires one click listener that branches on the id. The club uuid must be set with setClubUuid
 * before a create-post click for it to be passed on, and show and updateNewsNum both act on the
 * menu that initMenu returned.
 */
package com.quarera.lalala.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quarera.lalala.CreateClubActivity;
import com.quarera.lalala.CreateDocActivity;
import com.quarera.lalala.MessageActivity;
import com.quarera.lalala.MyGroupActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.SimpleDocListActivity;
import com.quarera.menu.MenuItem;
import com.quarera.menu.PopupListMenu;
import com.quarera.menu.PopupMenuItems;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.ViewUtils;

import java.util.HashMap;

/**
 * 俱乐部页面菜单
 * 消息,创建学校....
 */
public class PopMenuClub {
    private static final String TAG = "PopMenuClub";

    /** 消息 */
    public final static int MENU_MESSAGE = 101;
    /** 创建学校 */
    public final static int MENU_CREATE_CLUB = 102;
    /** 浏览历史 */
    public final static int MENU_HISTORY = 103;
    /** 我的圈子 */
    public final static int MENU_MY_CLUB = 104;
    /** 我的发表 */
    public final static int MENU_MY_PUBLISH = 105;
    /** 我关注的圈子 */
    public final static int MENU_MY_FOLLOW_CLUB = 106;
    /** 创建帖子 */
    public final static int MENU_CREATE_DOC = 107;

    private String mClubUuid;
    private int[] mMenuIds;
    private Context mContext;
    private PopupListMenu mListMenu;
    private HashMap<Integer, String> mMapIdString;

    /**
     * Static, so it is shared by all instances and refers to the message item of the last menu
     * built with MENU_MESSAGE; it stays null until such a menu is built.
     */
    private static MenuItem mMessageItem; //holder，便于直接访问

    /**
     *
     * @param contexts
     * @param isClubSquare  是否为俱乐部广场
     */
    public PopMenuClub(Context contexts,boolean  isClubSquare) {

        // Neither fixed set contains MENU_MESSAGE; only the int[] constructor can put the message
        // item in the menu.
        if(isClubSquare) {
            mMenuIds = new int[]{ MENU_CREATE_CLUB,MENU_HISTORY};
        }else{
            // MENU_MY_FOLLOW_CLUB has no label in initMenu's map, so it is dropped and this menu
            // shows three items.
            mMenuIds = new int[]{MENU_CREATE_DOC, MENU_MY_CLUB, MENU_MY_PUBLISH,MENU_MY_FOLLOW_CLUB};
        }
        this.mContext = contexts;
        this.mListMenu = initMenu(contexts, mMenuIds);
    }

    public PopMenuClub(Context contexts, int[] menuIds) {
        this.mMenuIds = menuIds;
        this.mContext = contexts;
        this.mListMenu = initMenu(contexts, menuIds);
    }

    public void setClubUuid (String club_uuid) {
        mClubUuid = club_uuid;
    }


    /**
     * 初始化菜单
     *
     * @param menuIds
     * @return
     */
    public PopupListMenu initMenu(Context contexts, int[] menuIds) {
        //初始化菜单文字常量
        mMapIdString = new HashMap<Integer, String>();
        mMapIdString.put(MENU_MESSAGE, contexts.getString(R.string.a_label_message));
        mMapIdString.put(MENU_CREATE_CLUB, contexts.getString(R.string.a_label_create_club));
        mMapIdString.put(MENU_HISTORY, contexts.getString(R.string.a_label_explorer_history));
        mMapIdString.put(MENU_MY_CLUB, contexts.getString(R.string.a_label_my_group));
        mMapIdString.put(MENU_MY_PUBLISH, contexts.getString(R.string.a_label_my_post));
        mMapIdString.put(MENU_CREATE_DOC,contexts.getString(R.string.a_label_create_post));

        //构建菜单
        PopupMenuItems items = new PopupMenuItems(contexts);
        for (int id : menuIds) {
            // Ids without a label are skipped silently, while an id repeated in menuIds is passed
            // to addMenuItem once per occurrence.
            if (mMapIdString.containsKey(id)) {
                MenuItem menu = new MenuItem(id, mMapIdString.get(id));
                items.addMenuItem(menu);
                if (id == MENU_MESSAGE) {
                    mMessageItem = menu;
                }
            }
        }

        //菜单响应处理
        PopupListMenu mListMenu = new PopupListMenu(contexts);
        mListMenu.setPoppuMenuItems(items);
        mListMenu.setMenuItemClickListener(new PopupListMenu.MenuItemClickListener() {

            @Override
            public void OnMenuItemClick(int itemId) {
                // The listener reads mContext when an item is clicked, not the contexts argument;
                // both constructors set mContext before they call initMenu.
                if (itemId == MENU_MESSAGE) {
                    //跳转到消息页面
                    IntentUtils.go2NormalActivity(mContext, MessageActivity.class);
                }else if (itemId == MENU_CREATE_CLUB) {
                    //点击创建学校
                    DialogUtils.checkLoginAndDo(mContext, new Runnable() {
                        @Override
                        public void run() {
                            //情况1:点击创建学校
                            if (DbServerDataUtils.hasCreatedClubs(mContext)) {

                                ViewUtils.showToast(mContext, R.string.a_msg_create_club_only_one);
                            }else {

                                IntentUtils.go2NormalActivity(mContext, CreateClubActivity.class);
                            }
                        }
                    });
                } else if (itemId == MENU_HISTORY) {
                    //点击"浏览历史"
                    Intent intent = new Intent(mContext, SimpleDocListActivity.class);
                    // The history and my-posts entries open the same list activity and differ only
                    // by extra_type 1 or 2. Both start it without a login check, unlike the
                    // my-club and create-post entries.
                    intent.putExtra("extra_type", 1);
                    mContext.startActivity(intent);
                } else if (itemId == MENU_MY_CLUB) {
                    //点击"我的圈子"
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_type", 2);
                    DialogUtils.checkLoginThenGo2Activity(mContext, MyGroupActivity.class, bundle);
                } else if (itemId == MENU_MY_PUBLISH) {
                    //点击"我的发表"
                    Intent intent = new Intent(mContext, SimpleDocListActivity.class);
                    intent.putExtra("extra_type", 2);
                    mContext.startActivity(intent);

                } else if ( itemId == MENU_CREATE_DOC) {
                    //点击"创建POST/DOC"
                    Bundle bundle = new Bundle();
                    // The uuid is null if setClubUuid was never called on this instance.
                    bundle.putString("uuid", mClubUuid);
                    DialogUtils.checkLoginThenGo2Activity(mContext,
                            CreateDocActivity.class, bundle);
                }

            }
        });

        return mListMenu;
    }


    /**
     * 显示菜单
     */
    public void show(View anchor) {
        mListMenu.showMenu(anchor, 4);
    }



    public PopupListMenu getPopupListMenu() {
        return mListMenu;
    }

    /**
     * 赋值消息菜单的消息数量
     *
     * @param newsNum
     */
    public void updateNewsNum(int newsNum) {
        // Targets the item by its MENU_MESSAGE id, not through the static mMessageItem.
        mListMenu.setMenuItemShowNum(MENU_MESSAGE, newsNum);
    }

}
