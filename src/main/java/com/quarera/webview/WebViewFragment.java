/*
 * Shows a web page inside an ActionBarActivity, with a custom action-bar title, an optional
 * overflow menu (refresh, share, copy link), a progress bar and a failure panel. Every navigation
 * goes through overridingUrlLoading. It loads http(s) links in the WebView via loadingUrl and
 * hands mailto, other schemes and marked links to outside activities, finishing the activity when
 * the first URL is not loaded here. IsWebViewClient and IsWebChromeClient share counters and flags
 * with the fragment to switch between the page, the failure panel and full-screen video. After a
 * page loads, injected JavaScript reads its title, description and image and calls back through
 * the JSMethods bridge to fill the share item.
 */
package com.quarera.webview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.quarera.log.LogUtils;
import com.quarera.log.UserLogWriter;
import com.quarera.menu.MenuItem;
import com.quarera.menu.PopupListMenu;
import com.quarera.menu.PopupMenuItems;
import com.quarera.utils.EnviromentUtils;
import com.quarera.utils.R;
import com.quarera.utils.SquareShareDialogControl;
import com.quarera.utils.UMUtil;
import com.quarera.utils.provider.SharedApps;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.net.URL;

/**
 * Implements DownloadListener so WebView downloads reach onDownloadStart, and OnClickListener for
 * both the failure panel and the more button.
 */
public class WebViewFragment extends Fragment implements View.OnClickListener, DownloadListener{
    private static final String TAG = "WebViewFragment";
    /** 链接中包含这个关键字时，交给原生app打开。*/
    private static final String KEYWORD_USE_LOCAL_APP = "handle_app=nomoe_native";
    private static final int REQ_CODE_GO_BACK = 1001;
    private static final int REQ_CODE_PAYMENT = 1002;
    /**
     * Item ids given to the popup in initMoreMenu and matched back in onMoreItemMenuClick, so they
     * must stay distinct.
     */
    private static final int MENU_REFRESH = 101;
    private static final int MENU_SHARE = 102;
    private static final int MENU_COPY_LINK = 103;
    /**
     * Read in initActionBar to hide the button and in onKeyDown to decide whether the menu key
     * opens the popup.
     */
    private boolean mShowMoreMenu;  //右上角更多按钮
    /**
     * Last URL passed to the WebView by loadingUrl, after user-token handling;
     * overridingUrlLoading compares a redirect target with it right after a back press.
     */
    private String mCurrentUrl;

    private View mContentView;
    private WebView mWebView;
    private ProgressBar mProgressbar;
    private RelativeLayout mRlCustomViewRoot;
    private View mViewEmpty;
    private ActionBarActivity mActivity;
    private TextView mTvTitle;
    private IsWebChromeClient mChromeClient;
    /**
     * Set by onKeyDown after goBack and cleared by the next http navigation that
     * overridingUrlLoading sees, so only the first navigation after a back press is checked.
     */
    private boolean mIsOnGoBack;
    //视频载入中显示的view
    private View mViewVideoLoading;

    //处于失败页面， 开始，结束的计数
    private int mFailStartNum = -1;
    private int mFailFinishNum= -1;

    //开始载入，结束载入的计数
    private int mStartCount = 0;
    private int mFinishCount = 0;
    private ImageView mIvMoreMenu;

    private PopupListMenu mPopupMenu;
    /**
     * Reset at each page start and set by onReceivedTitle; when still false at onPageFinished, the
     * share-item script is injected from there instead.
     */
    private boolean mHasCurPageReceivedTitle = false;
    /**
     * Replaced by a new empty item at every page start, so share data does not carry over from the
     * previous page; go2Share does nothing while it is null.
     */
    private UrlShareItem mCurrShareItem;
    private OnShareSuccessListener mListener;

    private String mStartUrl;
    private String mTitle;            //页面初始显示的标题
    private boolean mIsFixTitle;      //是否固定标题，不再接收页面title改变
    /**分享出去的链接，默认使用当前页面的链接*/
    private String mShareUrl;

    /**
     * Factory for the common case: no separate share link, no initial label, and a title that
     * follows the page.
     */
    public static WebViewFragment getInstance(String url, boolean showMoreMenu) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setInitParams(url, null, null, false, showMoreMenu);
        return fragment;
    }


    /**
     * 设置初始参数。
     * @param url 需要打开的链接，必须有
     * @param shareUrl 需要分享出去的链接，为空时使用当前页面的链接
     * @param label 初始标题，如果要覆盖页面的标题，需要isFixLabel为true
     * @param isFixLabel 是否固定标题，不随页面标题改变
     * @param showMoreMenu 是否显示右上角更多按钮
     */
    public void setInitParams(String url, String shareUrl, String label, boolean isFixLabel, boolean showMoreMenu) {
        // Stored only in fields, not in the fragment's arguments, so this must run before the view
        // is created; init reads mStartUrl when the view is built.
        mStartUrl = url;
        mShareUrl = shareUrl;
        mTitle = label;
        mIsFixTitle = isFixLabel;
        mShowMoreMenu = showMoreMenu;
    }

    @Override
    public void onAttach(Activity activity) {
        // Rejects any host that is not an ActionBarActivity because later steps call
        // getSupportActionBar on it, and initializes WebViewUtils with the application before
        // onCreateView uses its helpers.
        super.onAttach(activity);
        if (activity instanceof ActionBarActivity) {
            mActivity = (ActionBarActivity)activity;
        } else {
            throw new IllegalArgumentException("Activity for WebViewFragment must be child of ActionBarActivity");
        }
        WebViewUtils.init(mActivity.getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates without a parent; init then builds the action bar before the WebView, so the
        // title view and more button exist before the first load starts.
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContentView = inflater.inflate(R.layout.web_frag_web_view, null);
        init();
        return mContentView;
    }

    private void init() {
        // Records the raw start URL before it is normalized on the next lines.
        UserLogWriter.print(UserLogger.EVENT_INIT_START);
        UserLogWriter.printValue(UserLogger.EVENT_INIT_START_URL, mStartUrl);
        // The normalized URL is what onDownloadStart later compares against, so the field is
        // rewritten in place.
        mStartUrl = WebViewUtils.addHttpProtocolIfNotExist(mStartUrl);
        LogUtils.LOGD(TAG, "target url = " + mStartUrl + ", label = " + mTitle);

        initActionBar();
        initWebView(mContentView);

        // A label from setInitParams is shown at once whether or not it is fixed; without
        // mIsFixTitle the page title later replaces it.
        if (!TextUtils.isEmpty(mTitle) && mTvTitle != null) {
            mTvTitle.setText(mTitle);
        }
        mProgressbar = (ProgressBar) mContentView.findViewById(R.id.pgbar_progress);

    }


    private void initActionBar() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        // Custom-view mode lets the inflated panel supply the title and the more button, while
        // home-as-up shows the close icon set below; pressing it reaches onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setHomeAsUpIndicator(R.drawable.web_ic_actionbar_close);

        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.web_actionbar_btn_size);

        // Spans the full bar width at the button-size height, aligned right.
        android.support.v7.app.ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight, Gravity.RIGHT);
        View rootView = mActivity.getLayoutInflater().inflate(R.layout.web_pnl_menu_btn, null, false);
        mIvMoreMenu = (ImageView) rootView.findViewById(R.id.action_btn);
        mTvTitle = (TextView)rootView.findViewById(R.id.tv_title);
        actionBar.setCustomView(rootView, layoutParams);
        mIvMoreMenu.setOnClickListener(this);
        // The button stays wired but hidden, so its click path cannot be reached.
        if (!mShowMoreMenu) {
            mIvMoreMenu.setVisibility(View.GONE);
        }
    }

    private void initWebView(View rootView) {
        mRlCustomViewRoot = (RelativeLayout)rootView.findViewById(R.id.rl_web_custom_root);
        mViewEmpty = rootView.findViewById(R.id.rl_web_fail_root);
        // Tapping the failure panel reloads the page through onClick and refreshWebView.
        mViewEmpty.setOnClickListener(this);

        // Created once and returned by getVideoLoadingProgressView whenever full-screen video is
        // loading.
        mViewVideoLoading = LayoutInflater.from(mActivity).inflate(R.layout.web_pnl_video_loading, null);

        mWebView = (WebView)rootView.findViewById(R.id.webView);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings settings = mWebView.getSettings();

        // Pinch zoom through the built-in handler but without the on-screen zoom buttons;
        // setDisplayZoomControls exists only from Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }

        // Together these lay pages out at their viewport width and start zoomed out to fit the
        // screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true); //html5页面的localStorage可用。
        settings.setJavaScriptEnabled(true);

        // The extra agent token from WebViewUtils is appended after the platform string, so the
        // default agent text is kept.
        settings.setUserAgentString(settings.getUserAgentString() + " " + WebViewUtils.sWebDbInterface.getWebViewUserAgent());
        mChromeClient = new IsWebChromeClient();
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setWebViewClient(new IsWebViewClient());
        mWebView.setDownloadListener(this);

        JSMethods jsInterface = new JSMethods();
        // The bridge is registered only from API 17, where @JavascriptInterface limits which
        // methods the page can reach; below that, the share-item script and the video-end notice
        // have no window.payment object to call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
        }
        // First navigation with needFinish true: if the start URL is not loaded in the WebView,
        // the activity finishes.
        overridingUrlLoading(mStartUrl, true);
    }


    /**
     * Tries to parse the mailto link into a send intent carrying recipient, body, subject and CC;
     * if parsing throws, falls back to ACTION_SENDTO on the raw URI with empty subject and text. A
     * failed launch is caught and logged, so the page stays open either way.
     */
    private Intent handleMailToUrl(Context context, String url) {
        Intent intent;
        try {
            MailTo mt = MailTo.parse(url);
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL,new String[]{mt.getTo()});
            intent.putExtra(Intent.EXTRA_TEXT,mt.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT,mt.getSubject());
            intent.putExtra(Intent.EXTRA_CC,new String[]{mt.getCc()});
            intent.setType("message/rfc822");
        } catch (Exception e) {
            LogUtils.LOGD(TAG,"mUrl = "+url+";"+ e);
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        return intent;
    }


    @Override
    public void onClick(View v) {
        // The failure panel and the more button share this listener; the view id picks the action.
        int id = v.getId();
        if (id == R.id.rl_web_fail_root) {
            refreshWebView();
            UserLogWriter.print(UserLogger.EVENT_BTN_VIEW_REFRESH);
        } else if (id == R.id.action_btn) {
            showMoreMenu(v);
            UserLogWriter.print(UserLogger.EVENT_BTN_MENU_MORE);
        }
    }

    private void onMoreItemMenuClick(int menuID) {
        if (menuID == MENU_REFRESH) {
            UserLogWriter.print(UserLogger.EVENT_MENU_REFRESH);
            refreshWebView();
        } else if (menuID == MENU_SHARE) {
            UserLogWriter.print(UserLogger.EVENT_MENU_SHARE);
            go2Share();

        } else if (menuID == MENU_COPY_LINK) {
            UserLogWriter.print(UserLogger.EVENT_MENU_COPY_LINK);
            boolean res;
            // A configured share link is copied in preference to the page URL; otherwise the
            // current URL passes through getSharableUrl first. The toast reflects the clipboard
            // helper's boolean result.
            if (!TextUtils.isEmpty(mShareUrl)) {
                res = EnviromentUtils.copyStringToClipBoard(mActivity, mShareUrl);
                Toast.makeText(mActivity, (res ? R.string.web_a_msg_copy_link_success : R.string.web_a_msg_copy_link_fail),
                        Toast.LENGTH_SHORT).show();
            } else {
                String url = WebViewUtils.getSharableUrl(mWebView.getUrl());
                res = EnviromentUtils.copyStringToClipBoard(mActivity, url);
                Toast.makeText(mActivity, (res ? R.string.web_a_msg_copy_link_success : R.string.web_a_msg_copy_link_fail),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setActionBarTitle(String title) {
        // Ignored when the title was fixed through setInitParams.
        if (!mIsFixTitle && mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }

    private void refreshWebView() {
        if (mWebView != null) {
            // Clearing both fail marks to -1 makes every later start and finish count exceed them,
            // so the reloaded page hides the failure panel and shows the WebView again.
            mFailStartNum = -1;
            mFailFinishNum = -1;
            mWebView.reload();
        }
    }

    /**
     * 设置分享成功的事件监听
     */
    public void setShareSuccessListener(OnShareSuccessListener listener) {
        mListener = listener;
    }


    /**
     * Acts only once a share item exists for the current page. Builds a plain-text send intent
     * whose text is the title, a space and the link, and passes it with a listener to the square
     * share dialog, which either launches the chosen app's intent directly or shares through
     * UMUtil.
     */
    private void go2Share() {
        if (mCurrShareItem != null) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, mCurrShareItem.title);
            if (!TextUtils.isEmpty(mShareUrl)) {
                i.putExtra(Intent.EXTRA_TEXT, mCurrShareItem.title + " " + mShareUrl);
                LogUtils.LOGD(TAG, "go2Share share " + mCurrShareItem.title + ", " + mShareUrl);
            } else {
                i.putExtra(Intent.EXTRA_TEXT, mCurrShareItem.title + " " + mCurrShareItem.url);
                LogUtils.LOGD(TAG, "go2Share share " + mCurrShareItem.title + ", " + mCurrShareItem.url);
            }
            SquareShareDialogControl.ShareListener shareListener = new SquareShareDialogControl.ShareListener() {
                @Override
                public void go2Share(Intent share) {
                    try {
                        UserLogWriter.print(UserLogger.EVENT_SHARE_TO_APP_START);
                        if (share.getComponent() != null) {
                            String id = share.getComponent().getPackageName() + "/" +share.getComponent().getShortClassName();
                            UserLogWriter.printValue(UserLogger.EVENT_SHARE_TO_APP_WHICH, id);
                        }
                        startActivity(share);
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, e);
                    }
                }

                @Override
                public boolean onSpecialItemShare(Intent shareIntent, String packageName, String activityName) {
                    return false;
                }

                @Override
                public void onUMShare(SHARE_MEDIA share_media, Intent intent) {
                    if (share_media != null) {
                        String title = mCurrShareItem.title;
                        String des = mCurrShareItem.description;
                        // Same link choice as the plain intent: mShareUrl wins over the item url.
                        String link = TextUtils.isEmpty(mShareUrl) ? mCurrShareItem.url : mShareUrl;

                        // Fills missing text: an empty description with a title reuses the title,
                        // e.g. "News"/"" becomes "News"/"News"; when both are empty, the
                        // description becomes the link and the title becomes the default share
                        // title.
                        if (TextUtils.isEmpty(des) && !TextUtils.isEmpty(title)) {
                            des = title;
                          } else if (TextUtils.isEmpty(des) && TextUtils.isEmpty(title)) {
                            des = link;
                            title = getString(R.string.share_default_title);
                        }

                        UMUtil.UMShareListener listener = new UMUtil.UMShareListener() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess() {
                                // The only callback with work: a successful SDK share notifies the
                                // listener from setShareSuccessListener, if one is set.
                                if (mListener != null){
                                    mListener.onShareSuccess();
                                }
                            }

                            @Override
                            public void onFail() {

                            }
                        };
                        // Uses the page's image when one was found, else the launcher icon.
                        if (mCurrShareItem.thumb != null){
                            UMUtil.shareUM(share_media, title,des, link, getActivity(), mCurrShareItem.thumb,listener);
                        }else{
                            UMUtil.shareUM(share_media, title,des, link, getActivity(),  R.drawable.ic_launcher,listener);
                        }
                    }
                }

                @Override
                public boolean isUseUMSdkShare() {
                    return true;
                }

            };
            SquareShareDialogControl.getInstance().showSquareShareDialog(mActivity, i, SharedApps.TYPE_WEBSITE, shareListener);
        }
    }

    private void showMoreMenu(View anchor) {
        // The popup is built on first use and reused afterwards.
        if (mPopupMenu == null) {
            initMoreMenu();
        }

        // A null anchor comes from the hardware menu key in onKeyDown; the menu is then shown
        // against the more button.
        if (anchor != null) {
            mPopupMenu.showMenu(anchor, 4);
        } else {
            mPopupMenu.showMenuByMenuKey(mIvMoreMenu, 4);
        }
    }

    private void initMoreMenu() {
        PopupMenuItems menuItems = new PopupMenuItems(mActivity);
        menuItems.addMenuItem(new MenuItem(MENU_REFRESH, getString(R.string.web_a_label_menu_refresh)));
        menuItems.addMenuItem(new MenuItem(MENU_SHARE, getString(R.string.web_a_label_menu_share)));
        menuItems.addMenuItem(new MenuItem(MENU_COPY_LINK, getString(R.string.web_a_label_menu_copy_link)));

        mPopupMenu = new PopupListMenu(mActivity, menuItems);
        mPopupMenu.setMenuItemClickListener(new PopupListMenu.MenuItemClickListener() {
            @Override
            public void OnMenuItemClick(int menuItemID) {
                onMoreItemMenuClick(menuItemID);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            // The home-as-up control carries the close icon, so it finishes the whole activity
            // instead of stepping back in page history.
            case android.R.id.home:
                UserLogWriter.print(UserLogger.EVENT_BTN_CLOSE_WEBVIEW);
                mActivity.finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Stops any load in progress and drops the WebView's child views as the fragment leaves its
     * activity.
     */
    public void onDetach() {
        super.onDetach();
        mWebView.stopLoading();
        mWebView.removeAllViews();
    }

    public void onResume() {
        super.onResume();

        // Runs the current URL through the token helper again; the page is reloaded only when that
        // yields a different, non-empty URL, so an unchanged URL causes no reload.
        String newUrl = WebViewUtils.handleUrlWithUserToken(mWebView.getUrl());
        if (!TextUtils.isEmpty(newUrl) && !newUrl.equals(mWebView.getUrl())) {
            loadingUrl(newUrl);
        }

        // WebView.onPause and onResume exist from Honeycomb; they pause and resume the page's
        // extra processing, such as JavaScript and media, along with the fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    /**
     * Not a Fragment override, so it runs only when the host forwards key events and uses the
     * result. Back first leaves full-screen video, then steps back in page history, and otherwise
     * returns false so the caller can close the screen. The menu key opens the popup only when
     * showMoreMenu was set.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mChromeClient.onBackPressed()) {
                handle = true;
            } else if (mWebView != null && mWebView.canGoBack()) {
                UserLogWriter.print(UserLogger.EVENT_BTN_GO_BACK_PAGE);
                mWebView.goBack();
                // Marks the back step so overridingUrlLoading can spot a redirect straight back to
                // the page just left.
                mIsOnGoBack = true;
                handle = true;
            } else {
                UserLogWriter.print(UserLogger.EVENT_BTN_GO_BACK_CLOSE_WEBVIEW);
            }

        } else if (keyCode == KeyEvent.KEYCODE_MENU && mShowMoreMenu) {
            showMoreMenu(null);
            handle = true;
        }
        return handle;
    }


    /**
     * The page reaches JSMethods as window.payment; JS_METHOD_NAME and the video-end script
     * hard-code this name, so they must change together.
     */
    private static final String JS_INTERFACE_NAME = "payment";
    /**
     * These methods are called by page JavaScript on a background thread, not the UI thread, so
     * each posts its view work to the main thread.
     */
    public class JSMethods {
        @JavascriptInterface
        public void getHtmlShareItem(final String title, final String description, final String img) {
            Log.d(TAG, "title： " + title + "\n des: " + description + "\n img:" + img);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes the page values, the sharable form of the page URL and the current
                    // share item to UrlShareItem, then re-enables the more button that
                    // onPageStarted disabled.
                    UrlShareItem.parseFromHtmlString(mWebView, WebViewUtils.getSharableUrl(mWebView.getUrl()), title, description, img, mCurrShareItem);
                    mIvMoreMenu.setEnabled(true);
                    Log.d(TAG, "mIvMoreMenu set enable = true");
                }
            });

        }

        @JavascriptInterface
        public void notifyVideoEnd() {
            LogUtils.LOGD(TAG, "notifyVideoEnd");
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Leaves full-screen video when the page's video element fires its ended
                    // event.
                    mChromeClient.onHideCustomView();
                }
            });
        }
    }


    private static final String JS_METHOD_NAME = "payment.getHtmlShareItem";
    /**
     * 用js读取页面的标题、描述和图片，通过js接口回传。
     */
    private void loadGetShareItemJS() {
        // For each field the Open Graph meta tag is tried first: the title falls back to
        // document.title, the description to a meta tag with property "description", and the image
        // to the src of the first img element, with '' when nothing is found. The three strings go
        // to getHtmlShareItem through the bridge; the function returns nothing, so the javascript:
        // URL runs in the current page without replacing it.
        String parseCode = "javascript:("
                + "function (){"

                + "var title = document.querySelector('meta[property=\"og:title\"]');"
                + "title = title?title.getAttribute('content'):'';"
                + "title = title?title:document.title||'';"

                + "var description = document.querySelector('meta[property=\"og:description\"]');"
                + "description = description?description.getAttribute('content'):'';"
                + "description = description?description:document.querySelector('meta[property=\"description\"]')?document.querySelector('meta[property=\"description\"]').getAttribute('content')||'':'';"

                + "var image = document.querySelector('meta[property=\"og:image\"]');"
                + "image = image?image.getAttribute('content'):'';"
                + "image = image?image:(document.getElementsByTagName('img')[0]||0).src||'';"

                + "window." + JS_METHOD_NAME
                + "(title,description,image);"

                + "})();";
        mWebView.loadUrl(parseCode);
        Log.d(TAG, "loadGetShareItemJS load js");
    }

    private void loadingUrl(String url) {
        // Page URLs loaded by this fragment pass through the token helper here, and the result is
        // kept for the back-redirect check.
        mCurrentUrl = WebViewUtils.handleUrlWithUserToken(url);
        mWebView.loadUrl(mCurrentUrl);
        UserLogWriter.printValue(UserLogger.EVENT_WEB_VISIT_PAGE_URL, mCurrentUrl);
    }

    /**
     *
     * @param url  即将要导航的地址
     * @param needFinish 如果不导航，是否需要关闭当前Activity
     * @return url不为空时返回true
     */
    private boolean overridingUrlLoading(String url, boolean needFinish) {
        // True once the URL is loaded in the WebView; only this flag decides whether a first
        // navigation closes the activity.
        boolean handled = false; //是否在WebView中进行载入。
        if (url != null) {
            // Lowercased only for the checks; the original URL is what is loaded or launched.
            String procolUrl = url.toLowerCase();
            //处理跳转到应用
            if (procolUrl.contains(KEYWORD_USE_LOCAL_APP)) {
                LogUtils.LOGD(TAG, "shouldOverrideUrlLoading _page_render = " + url);
                // A marked link loads in the WebView only when it also names an .apk; otherwise it
                // is offered to other apps as a browsable VIEW intent, handled stays false, and a
                // failed launch is only logged.
                if (url.toLowerCase().contains(".apk")) {
                    loadingUrl(url);
                    handled = true;
                } else {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(i);
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, e);
                    }
                }
            } else if (procolUrl.startsWith("http")) {  //处理http
                // startsWith("http") also matches https links.
                handled = true;
                LogUtils.LOGD(TAG, "shouldOverrideUrlLoading http = " + url);

                //后退时如果又重定向回当前url，则再后退一次
                if (mIsOnGoBack) {
                    // Example: history A, then B which redirected to C; pressing back from C
                    // reloads B, which asks for C again, and since C equals mCurrentUrl the
                    // WebView goes back once more toward A instead of loading C.
                    mIsOnGoBack = false;
                    LogUtils.LOGD(TAG, "shouldOverrideUrlLoading onGoBack: " + url  + ", " + mCurrentUrl);
                    if (url.equals(mCurrentUrl)) {
                        mWebView.goBack();
                        LogUtils.LOGD(TAG, "shouldOverrideUrlLoading redirect goback more");
                        return true;
                    }
                }

                loadingUrl(url);
            } else if (procolUrl.startsWith("mailto")) {
                // A mailto link leaves handled false, so as a first URL it closes the activity
                // after opening the mail app.
                LogUtils.LOGD(TAG, "shouldOverrideUrlLoading mailto " + url);
                handleMailToUrl(mActivity, url);
            } else {
                // Any other scheme is offered to outside apps as a browsable VIEW intent.
                LogUtils.LOGD(TAG, "shouldOverrideUrlLoading unknown " + url);
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(i);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                }
            }

            //首次导航时如果没有在WebView中载入，则关闭当前界面
            if (needFinish && !handled) {
                mActivity.finish();
            }
        }
        // Returned to shouldOverrideUrlLoading, so the WebView never follows a non-null link by
        // itself: http links are loaded again through loadingUrl and all others leave the WebView.
        return url != null;
    }

    private class IsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // needFinish is false here, so links followed inside pages never close the activity.
            return overridingUrlLoading(url, false);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); //证书错误时不载入页面内容
            LogUtils.LOGD(TAG, "onReceivedSslError and cancel");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Marks the next start and next finish counts as belonging to the failure. Example:
            // after 3 starts and 2 finishes the marks become 4 and 3; finish 3 is not above 3, so
            // the WebView stays hidden; start 4 shows the panel again; finish 4 or start 5 brings
            // the page back.
            mFailStartNum = mStartCount + 1;
            mFailFinishNum = mFinishCount + 1;
            mWebView.setVisibility(View.GONE);
            mViewEmpty.setVisibility(View.VISIBLE);
            //log
            UserLogWriter.print(UserLogger.EVENT_WEB_VISIT_PAGE_FAIL);
            UserLogWriter.printValue(UserLogger.EVENT_WEB_VISIT_PAGE_FAIL_URL, failingUrl);
            LogUtils.LOGD(TAG, "onReceivedError: " + errorCode + " = " + description + " fail url = " + failingUrl
                    + ", start_num = " + mFailStartNum +", finish_num = " + mFailFinishNum);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Counts every start; equality with mFailStartNum keeps the failure panel up, while a
            // higher count hides it.
            mStartCount++;
            if (mStartCount == mFailStartNum) {
                mWebView.setVisibility(View.GONE);
                mViewEmpty.setVisibility(View.VISIBLE);
            } else if (mStartCount > mFailStartNum){
                mViewEmpty.setVisibility(View.GONE);
            }
            LogUtils.LOGD(TAG, "onPageStarted " + mStartCount + " : " + url);
            // Each new page disables the more button and starts an empty share item until the
            // bridge reports that page's data.
            mIvMoreMenu.setEnabled(false);
            mCurrShareItem = new UrlShareItem();
            mHasCurPageReceivedTitle = false;

            //log
            UserLogWriter.print(UserLogger.EVENT_WEB_VISIT_PAGE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The page title is applied at every finish, even one that stays behind the failure
            // panel.
            setActionBarTitle(mWebView.getTitle());
            mFinishCount++;
            LogUtils.LOGD(TAG, "onPageFinished " + mFinishCount + " : " + url);
            // Only finishes past the failure mark reveal the page and, if no title arrived, inject
            // the share-item script.
            if (mFinishCount > mFailFinishNum) {
                mWebView.setVisibility(View.VISIBLE);
                mViewEmpty.setVisibility(View.GONE);

                if (!mHasCurPageReceivedTitle) {
                    LogUtils.LOGD(TAG, "onPageFinished not received title and get share item");
                    loadGetShareItemJS();
                }
            }
        }
    }


    /**
     * Tracks full-screen video; its three fields are set together in onShowCustomView and cleared
     * together in onHideCustomView.
     */
    private class IsWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
        private boolean mIsVideoFullscreen = false;
        private FrameLayout mVideoViewContainer;
        private CustomViewCallback mVideoViewCallback;
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            LogUtils.LOGD(TAG, "onReceivedTitle: " + title);
            setActionBarTitle(title);
            mHasCurPageReceivedTitle = true; //不需要再在onPageFinished中用js去获取了
            // The received title seeds the share item, and the script is injected at once unless
            // the failure panel is showing.
            if (mCurrShareItem != null) {
                mCurrShareItem.title = title;

                if (mViewEmpty.getVisibility() != View.VISIBLE) {
                    loadGetShareItemJS();
                }
            }
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // The bar is hidden from 80 percent on and shown again with the value when a new load
            // reports less.
            if (progress >= 80) {
                mProgressbar.setVisibility(View.GONE);
            } else {
                if (mProgressbar.getVisibility() == View.GONE) {
                    mProgressbar.setVisibility(View.VISIBLE);
                }
                mProgressbar.setProgress(progress);
            }
            super.onProgressChanged(webView, progress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only FrameLayout custom views are taken over; anything else is ignored and the page
            // stays visible.
            if (view instanceof FrameLayout) {

                /* Save a reference to the Frame Layout */
                FrameLayout frame = (FrameLayout)view;

                /* Get the video in the Frame Layout */
                View focusedChild = frame.getFocusedChild();

                /* Mark video as full screen */
                this.mIsVideoFullscreen = true;

                /* Save a reference to our Frame Layout and it's callback */
                this.mVideoViewContainer = frame;
                this.mVideoViewCallback = callback;

                /* Hide the HTML5 web view */
                mWebView.setVisibility(View.INVISIBLE);

                // The container fills mRlCustomViewRoot, which is made visible while the WebView
                // is hidden.
                mRlCustomViewRoot.addView(mVideoViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mRlCustomViewRoot.setVisibility(View.VISIBLE);

                // A VideoView child gets this client as its prepared, completion and error
                // listener, so completion or an error leaves full screen; a SurfaceView child
                // cannot be watched that way and gets injected script instead.
                if (focusedChild instanceof VideoView) {

                    /* Get the video view from the Frame Layout */
                    VideoView video = (VideoView)focusedChild;

                    /* Set listeners for Video events */
                    video.setOnPreparedListener(this);
                    video.setOnCompletionListener(this);
                    video.setOnErrorListener(this);
                } else if (focusedChild instanceof SurfaceView) {
                    //在页面的video上监听播放结束，通过js接口通知
                    String js = "javascript:";
                    // The script hooks the page's first video element once, keeping it in a
                    // page-global variable so repeated full-screen entries do not add a second
                    // listener; its ended handler calls the bridge's notifyVideoEnd.
                    js += "var _ytrp_html5_video_last;";
                    js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        js += "function _ytrp_html5_video_ended() {";
                        js += "payment.notifyVideoEnd();";
                        js += "}";
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    js += "}";
                    mWebView.loadUrl(js);
                }

                // Window flags switch to full screen only after the video view is in place.
                toggleBarOnFullScreen(true);
            }
        }

        @Override
        public void onHideCustomView() {
            // These three steps run on every call even when no video is full screen, so repeated
            // calls from back handling or the bridge only reset visibility.
            mWebView.setVisibility(View.VISIBLE);
            mRlCustomViewRoot.removeAllViews();
            mRlCustomViewRoot.setVisibility(View.GONE);
            if (this.mIsVideoFullscreen) {
                mWebView.setVisibility(View.VISIBLE);
                mRlCustomViewRoot.removeView(mVideoViewContainer);
                mRlCustomViewRoot.setVisibility(View.GONE);
                // The view callback is told the view was hidden unless its class name contains
                // ".chromium.", in which case that call is skipped; all saved state is then
                // cleared so onBackPressed returns false again.
                if (this.mVideoViewCallback != null && !this.mVideoViewCallback.getClass().getName().contains(".chromium.")) {
                    this.mVideoViewCallback.onCustomViewHidden();
                }
                this.mIsVideoFullscreen = false;
                this.mVideoViewContainer = null;
                this.mVideoViewCallback = null;

                toggleBarOnFullScreen(false);
            }
        }

        private void toggleBarOnFullScreen(boolean isFullScreen) {
            if (isFullScreen) {
                // Entering full screen hides the status bar and keeps the screen on, with
                // low-profile system UI from API 14; leaving clears both flags and restores
                // visible system UI.
                WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                mActivity.getWindow().setAttributes(attrs);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            } else {
                WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                mActivity.getWindow().setAttributes(attrs);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            View v;
            // The shared loading view is made visible each time the WebView asks for it;
            // onPrepared hides it again when a VideoView is ready.
            if (mViewVideoLoading != null) {
                mViewVideoLoading.setVisibility(View.VISIBLE);
                v = mViewVideoLoading;
            } else {
                v = super.getVideoLoadingProgressView();
            }

            return v;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (mViewVideoLoading != null) {
                mViewVideoLoading.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            onHideCustomView();
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning false makes MediaPlayer go on to call onCompletion, which closes full
            // screen.
            return false;
        }

        /**
         * Called first by onKeyDown, so back leaves full-screen video before page history is
         * touched.
         */
        public boolean onBackPressed() {
            boolean res= false;
            if (mIsVideoFullscreen) {
                onHideCustomView();
                res = true;
            }
            return res;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.LOGD(TAG, "onActivityResult() resultCode =  " + resultCode + ", requestCode = " + requestCode);
        // Results from the share SDK's activities are handed on to UMUtil.
        UMUtil.onBackResult(requestCode,resultCode,data);
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        String fileName = "download";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                URL downloadUrl = new URL(url);
                String[] paths = downloadUrl.getPath().split("/");
                if (paths != null && paths.length > 0) {
                    fileName = paths[paths.length - 1];
                }
            } catch (Exception e) {
                LogUtils.LOGD(TAG, e);
            }
            // The Honeycomb gate covers allowScanningByMediaScanner and setNotificationVisibility,
            // both added in API 11; older systems get the URL as a VIEW intent instead.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            //设置加入扫描队列
            request.allowScanningByMediaScanner();
            //下载中和完成后都在通知栏显示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager)mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            // If the download manager rejects the request, the URL is offered to other apps
            // instead.
            try {
                dm.enqueue(request);
                Toast.makeText(mActivity, R.string.web_a_msg_start_download, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Exception", e);
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } catch (Exception ex) {
                    LogUtils.LOGE(TAG, ex);
                }
            }

            LogUtils.LOGD(TAG, "onDownloadStart put to system : " + url);
            // When the start URL itself was the download, the activity is closed after the
            // hand-off.
            if (url.equals(mStartUrl)) {
                mActivity.finish();
            }
        } else {
            LogUtils.LOGD(TAG, "onDownloadStart in 2.3 " + url);
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        }

    }


    /**
     * Registered through setShareSuccessListener and called only after a share through the UMUtil
     * path succeeds.
     */
    public interface OnShareSuccessListener {
        void onShareSuccess();
    }
}
