/*
 * Builds and shows a share chooser for an Intent. querySharedApps asks PackageManager for matching
 * activities (or only mailto handlers), drops this app's own entry and puts caller-supplied
 * special items first. It then splits the candidates into up to six recently used apps, taken from
 * SharedApps rows for the current category, and the rest, which reorderOtherListApp sorts by a
 * recommendation array. With more than one candidate a dialog shows two grids backed by
 * AppAdapter; with one the share goes straight out; with none a toast appears. The singleton holds
 * the lists, dialog and category of the latest call, which querySharedApps must fill before
 * createSquareDlgView reads them.
 */
package com.quarera.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarera.app.AlertDialog;
import com.quarera.log.LogUtils;
import com.quarera.utils.provider.SharedApps;
import com.quarera.wechat.WeChatApi;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

public class SquareShareDialogControl {
    private static final String TAG = "ShareControl";
    /**
     * mRecentApps holds candidates matched from share history and mOtherApps holds every remaining
     * candidate; both are replaced on each showSquareShareDialog call.
     */
    private ArrayList<ResolveInfo> mOtherApps, mRecentApps;
    /**
     * Dialog of the latest call; the item click listener dismisses it through this field.
     */
    private AlertDialog mCurDialog;
    /**
     * Share category of the latest call, used both to read share history in querySharedApps and to
     * write it on item click.
     */
    private int mCurType;

    private static SquareShareDialogControl sInstance;

    private SquareShareDialogControl() {
    }

    /**
     * Creates the instance on first call and returns the same object afterwards, so every dialog
     * shares the fields above.
     */
    public static SquareShareDialogControl getInstance() {
        if (sInstance == null) {
            sInstance = new SquareShareDialogControl();
        }
        return sInstance;
    }

    /**
     * 分享到指定类别应用
     *
     * @param intent 分享内容
     * @param cat    分享类别
     * @param l      分享回调
     */
    public void showSquareShareDialog(Context context, Intent intent, int cat, ShareListener l) {
        // Uses the default title and ends in the full overload with emailAppOnly false and no
        // special items.
        showSquareShareDialog(context, context.getString(R.string.util_a_title_dlg_share_to),
                intent, cat, l);
    }

    public void showSquareShareDialog(Context context, String title, Intent intent, int cat,
                                      ShareListener l) {
        showSquareShareDialog(context, title,
                intent, l, false, cat, null);
    }

    public void showSquareShareDialog(Context context, Intent intent, ShareListener l,
                                      boolean emailAppOnly, int cat,
                                      ArrayList<ResolveInfo> specialItems) {
        showSquareShareDialog(context, context.getString(R.string.util_a_title_dlg_share_to),
                intent, l, emailAppOnly, cat, specialItems);
    }

    public void showSquareShareDialog(Context context, String title, Intent intent, ShareListener l,
                                      boolean emailAppOnly, int cat,
                                      ArrayList<ResolveInfo> specialItems) {
        // Fresh lists are needed because querySharedApps only adds to them, so reused lists would
        // keep entries from an earlier dialog.
        mRecentApps = new ArrayList<ResolveInfo>();
        mOtherApps = new ArrayList<ResolveInfo>();
        mCurType = cat;
        // num is the total candidate count, taken before the split, so it equals the combined size
        // of both lists.
        int num = querySharedApps(context, intent, emailAppOnly, mRecentApps, mOtherApps,
                specialItems, l);
        if (num > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            View view = createSquareDlgView(context, l, intent);
            builder.setView(view);
            mCurDialog = builder.create();
            try {
                mCurDialog.show();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        } else if (num == 1) {
            // A single candidate sits in exactly one list: for example, an app with share history
            // for this category lands in mRecentApps with size 1; otherwise it is
            // mOtherApps.get(0).
            ResolveInfo ri = mRecentApps.size() == 1 ? mRecentApps.get(0) : mOtherApps.get(0);
            go2Share(ri.activityInfo, intent, l);
        } else {
            // Also reached when the Intent is null, because querySharedApps then returns 0.
            LogUtils.LOGE(TAG, "no share app");
            Toast.makeText(context, R.string.util_a_msg_no_third_share_app,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private View createSquareDlgView(final Context context, final ShareListener l, final Intent i) {
        View root = LayoutInflater.from(context).inflate(R.layout.util_dlg_share, null);
        // The separator only makes sense when both grids have items, so it is hidden if either
        // list is empty.
        if (mOtherApps.size() == 0 || mRecentApps.size() == 0) {
            root.findViewById(R.id.sep_recent_other).setVisibility(View.GONE);
        }

        AdapterView.OnItemClickListener itemL = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the item from whichever grid's adapter was tapped, so
                // one listener serves both grids.
                ResolveInfo ri = (ResolveInfo) parent.getItemAtPosition(position);
                ActivityInfo ai = ri.activityInfo;
                LogUtils.LOGD(TAG, "share item to " + ai.packageName + ", " + ai.name);
                // Recording the time for this category lets the app appear among the recent
                // entries the next time querySharedApps runs.
                SharedApps.updateSharedLastTime(view.getContext(),
                        mCurType, ai.packageName, ai.name);
                SHARE_MEDIA platform = UMUtil.getPlatform(ai.packageName);

                // 有些分享代码已用友盟分享
                if (platform != null) {
                    // The SHARE_MEDIA path is taken only when the listener opts in; otherwise even
                    // mapped platforms go through go2Share.
                    if (l != null && l.isUseUMSdkShare()) {
                        l.onUMShare(platform, i);
                    } else {
                        go2Share(ai, i, l);
                    }
                } else {
                    go2Share(ai, i, l);
                }

                try {
                    // Dismissed after the share is dispatched; failures while dismissing are only
                    // logged.
                    mCurDialog.dismiss();
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                }
            }
        };
        GridView grid = (GridView) root.findViewById(R.id.grid_dlgshares_recent);
        if (mRecentApps.size() > 0) {
            AppAdapter recentAdapter = new AppAdapter(context, mRecentApps);
            grid.setAdapter(recentAdapter);
            grid.setOnItemClickListener(itemL);
        } else {
            grid.setVisibility(View.GONE);
        }

        grid = (GridView) root.findViewById(R.id.grid_dlgshares_other);
        if (mOtherApps.size() > 0) {
            AppAdapter otherAdapter = new AppAdapter(context, mOtherApps);
            grid.setAdapter(otherAdapter);
            grid.setOnItemClickListener(itemL);
        } else {
            grid.setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * The listener first gets a chance to take over the chosen app; only if it declines is the
     * Intent aimed at that activity and handed back through go2Share. With a null listener nothing
     * is launched.
     */
    private static void go2Share(ActivityInfo acInfo, Intent i, ShareListener l) {
        String package_name = acInfo.packageName;
        String class_name = acInfo.name;
        LogUtils.LOGD(TAG, "choose share app = " + package_name + ", " + class_name);

        if (l != null) {
            // 特殊项由调用方自行处理
            if (l.onSpecialItemShare(i, package_name, class_name)) {
                return;
            }
        }

        // go
        if (l != null) {
            // setClassName changes the caller's Intent itself, so that object keeps the chosen
            // component afterwards.
            i.setClassName(package_name, class_name);
            l.go2Share(i);
        }
    }

    /**
     * Moves recommended apps to the front of the list. The array is walked from last to first and
     * each match is moved to index 0, so the final order follows the array. Example: recommends
     * [A, B] with list [x, B, A]; B moves first giving [B, x, A], then A giving [A, B, x].
     */
    private static void reorderOtherListApp(Context context, List<ResolveInfo> otherList) {
        String[] recommends = context.getResources().getStringArray(
                R.array.util_array_share_recommend);
        if (recommends == null || recommends.length <= 0 || otherList == null
                || otherList.size() <= 0) {
            return;
        }

        for (int i = recommends.length - 1; i >= 0; --i) {
            String str = recommends[i];
            ResolveInfo curResolveInfo = null;
            // An entry is "package" or "package,class"; without a class name the first activity of
            // that package matches.
            String[] strs = str.split(",");
            String packageName = strs.length > 0 ? strs[0] : null;
            String className = strs.length > 1 ? strs[1] : null;
            if (TextUtils.isEmpty(packageName)) {
                continue;
            }
            for (ResolveInfo ri : otherList) {
                if (ri.activityInfo.packageName.equals(packageName)) {
                    if (className == null || ri.activityInfo.name.equals(className)) {
                        curResolveInfo = ri;
                        break;
                    }
                }
            }

            if (curResolveInfo != null) {
                otherList.remove(curResolveInfo);
                otherList.add(0, curResolveInfo);
            }
        }
    }

    /**
     * 查询分享选择界面应该要显示的应用列表
     *
     * @param ctx Context
     * @param i 分享intent
     * @param recent 最近分享列表，涉及到数据库选择（最多6项）
     * @param other 其它应用列表
     * @param special 特殊“应用”列表，可插入置顶显示
     * @return 返回应显示应用数
     */
    private int querySharedApps(Context ctx, Intent i, boolean emailAppOnly,
            ArrayList<ResolveInfo> recent, ArrayList<ResolveInfo> other,
            ArrayList<ResolveInfo> special, ShareListener l) {
        // Stays 0 when the Intent is null, which makes the caller show the no-app toast.
        int res = 0;
        if (i != null) {
            List<ResolveInfo> results;
            if (emailAppOnly) {
                // In email mode the caller's Intent is ignored for lookup; matching uses
                // ACTION_SENDTO with a mailto: URI, and extras play no part in Intent resolution.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "123");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "456");
                results = ctx.getPackageManager().queryIntentActivities(emailIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
            } else {
                results = ctx.getPackageManager().queryIntentActivities(i,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // 补充可能缺少的QQ/QQ空间/微信/微博
                ArrayList<String> lackPackageNameList = new ArrayList<String>();
                lackPackageNameList.add("com.tencent.mobileqq");
                lackPackageNameList.add("com.qzone");
                lackPackageNameList.add("com.tencent.mm");
                lackPackageNameList.add("com.sina.weibo");
                UMUtil.insertNecessaryResolveInfo(ctx, results, lackPackageNameList);
            }

            if (results != null) {
                // Only the first entry from this app's own package is removed, and the break is
                // needed because continuing a for-each after remove would throw
                // ConcurrentModificationException.
                for (ResolveInfo ri : results) {
                    if (ri.activityInfo != null
                            && ctx.getPackageName().equals(ri.activityInfo.packageName)) {
                        results.remove(ri);
                        break;
                    }
                }

                // Each special item is inserted at index 0, so they end up on top in reverse
                // order: special [S1, S2] gives [S2, S1, ...].
                if (special != null && special.size() > 0) {
                    for (ResolveInfo ri : special) {
                        results.add(0, ri);
                    }
                }

                res = results.size();

                // Reads package and class name, columns 0 and 1, of history rows for the current
                // category in the provider's default order.
                Cursor c = SharedApps.querySharedApps(ctx, new String[] {
                        SharedApps.PACKAGE_NAME, SharedApps.CLASS_NAME
                }, SharedApps.TYPE + "=?", new String[] {
                        mCurType + ""
                }, SharedApps.DEFAULT_SORT_ORDER);
                if (c != null) {
                    // The loop stops after six matches or at the end of the cursor. Each row moves
                    // at most one matching entry from results into recent, in cursor order, and
                    // rows with no installed match are skipped. The break after remove avoids
                    // ConcurrentModificationException.
                    while (c.moveToNext() && recent.size() < 6) {
                        for (ResolveInfo ri : results) {
                            if (ri.activityInfo != null
                                    && ri.activityInfo.packageName.equals(c.getString(0))
                                    && ri.activityInfo.name.equals(c.getString(1))) {
                                recent.add(ri);
                                results.remove(ri);
                                break;
                            }
                        }
                    }
                    c.close();
                }
                // Whatever was not matched to history becomes the other list, so recent plus other
                // always hold the res entries.
                other.addAll(results);
            }
            reorderOtherListApp(ctx, other);
        }

        return res;
    }

    /**
     * Adapter over one of the lists; it reads the list directly and reuses convertView when the
     * grid passes one back.
     */
    private class AppAdapter extends BaseAdapter {
        private List<ResolveInfo> mData;
        private PackageManager mPackageManager;
        private Context mContext;

        public AppAdapter(Context context, List<ResolveInfo> data) {
            mContext = context;
            mPackageManager = mContext.getPackageManager();
            mData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.util_item_squared_share, null);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.iv_squared_icon);
            TextView text = (TextView) convertView.findViewById(R.id.tv_squared_label);

            ResolveInfo ri = mData.get(position);
            // 如果是微信朋友圈，用资源文件里的特殊图片处理
            if (WeChatApi.loadWeChatTimelineShareRes(ri, text, image)) {
                return convertView;
            }

            // 获取图片描述
            try {
                // If loading the label or icon throws NullPointerException, the catch sets both by
                // the activity's labelRes and icon resource ids instead.
                text.setText(ri.loadLabel(mPackageManager));
                image.setImageDrawable(ri.loadIcon(mPackageManager));
            } catch (NullPointerException e) {
                // 处理没有图片和文字描述的应用
                // 1.文字描述
                text.setText(ri.activityInfo.labelRes);
                // 2.图片
                image.setImageResource(ri.activityInfo.icon);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

    }

    /**
     * Callback contract used by go2Share and the item click listener: onSpecialItemShare is asked
     * first, and isUseUMSdkShare chooses between onUMShare and go2Share.
     */
    public static interface ShareListener {
        /**
         * 分享到已选定的应用
         */
        void go2Share(Intent i);

        /**
         * @param packageName 当前分享的应用包名
         * @return 如果想自行处理“特殊”应用，返回true，否则false
         */
        boolean onSpecialItemShare(Intent i, String packageName, String className);

        void onUMShare(SHARE_MEDIA platform, Intent i);

        boolean isUseUMSdkShare();
    }

    /**
     * Default listener that claims no special items, turns the SHARE_MEDIA path off and ignores
     * go2Share, so subclasses override only what they need.
     */
    static public abstract class SimpleShareListener implements ShareListener {
        @Override
        public boolean onSpecialItemShare(Intent i, String packageName, String className) {
            return false;
        }

        @Override
        public void onUMShare(SHARE_MEDIA platform, Intent i) {
        }

        @Override
        public boolean isUseUMSdkShare() {
            return false;
        }

        @Override
        public void go2Share(Intent i) {
        }
    }
}
