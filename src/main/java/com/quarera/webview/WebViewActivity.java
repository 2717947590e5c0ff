/*
 * Hosts a WebViewFragment in a screen that is opened with a page URL and, optionally, a share URL,
 * a title and menu settings passed as intent extras. The startActivity helpers write those extras.
 * onCreate and onNewIntent both read them through init, which creates the fragment if none exists
 * yet and passes the values to it. The back key goes to the fragment first, and the home button
 * logs a close event before finishing.
 */
package com.quarera.webview;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.quarera.log.UserLogWriter;
import com.quarera.utils.R;

public class WebViewActivity extends ActionBarActivity {
    private static final String TAG = "WebViewActivity";
    /**
     * 要打开的网页URL
     */
    public static final String EXTRA_KEY_URL = "targeturl";
    /**
     * 要分享出去的网页URL
     */
    public static final String EXTRA_KEY_SHARE_URL = "targetshareurl";
    
    /**
     * Key for the title label that init hands to the fragment.
     */
    public static final String EXTRA_KEY_LABEL = "tagetkfkalabel";
    
    /**
     * 标题是否应当固定
     */
    public static final String EXTRA_KEY_FIX_LABEL = "islabelfix";
    
    /**
     * 是否显示更多按钮、菜单
     */
    public static final String EXTRA_KEY_SHOW_MORE_MENU = "isshowmoremenu";
    
    /**
     * After recreation this is found in the layout container; otherwise init creates it. onKeyDown
     * relies on it being set.
     */
    private WebViewFragment mWebViewFragment;
    
    public static void startActivity(Context context, String url){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        context.startActivity(intent);
    }
    
    public static void startActivity(Context context, String url, String share_url){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        intent.putExtra(EXTRA_KEY_SHARE_URL, share_url);
        context.startActivity(intent);
    }
    
    public static void startActivity(Context context, String url, boolean needMoreMenu){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        intent.putExtra(EXTRA_KEY_SHOW_MORE_MENU, needMoreMenu);
        context.startActivity(intent);
    }
    
    /**
     * The intent is built against the fragment's host activity but launched through the fragment
     * itself.
     */
    public static void startActivity(Fragment context, String url){
        Intent intent = new Intent(context.getActivity(), WebViewActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        context.startActivity(intent);
    }
    
    public static void startActivity(Fragment context, String url, boolean needMoreMenu){
        Intent intent = new Intent(context.getActivity(), WebViewActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        intent.putExtra(EXTRA_KEY_SHOW_MORE_MENU, needMoreMenu);
        context.startActivity(intent);
    }
    
    public static void startActivity(Context context, String url, String label, boolean needMoreMenu, boolean titleEditable){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        intent.putExtra(EXTRA_KEY_LABEL, label);
        intent.putExtra(EXTRA_KEY_SHOW_MORE_MENU, needMoreMenu);
        // An editable title is one that is not fixed.
        intent.putExtra(EXTRA_KEY_FIX_LABEL, !titleEditable);
        context.startActivity(intent);
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // WebViewUtils is initialised first, because the next line goes through its
        // sWebDbInterface.
        WebViewUtils.init(this.getApplication());
        WebViewUtils.sWebDbInterface.onWebViewActivityCreate(this);
        
        setContentView(R.layout.web_ac_web_view);
        // A recreated screen keeps its restored fragment and hands it the intent's parameters again.
        mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        init(getIntent());
        // On a first launch there is no restored fragment, so init has just created one, and it is
        // added here.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_container, mWebViewFragment)
            .commit();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        init(intent);
    }
    
    public void init(Intent intent) {
        String startUrl = intent.getStringExtra(EXTRA_KEY_URL);
        String label = intent.getStringExtra(EXTRA_KEY_LABEL);
        String shareUrl = intent.getStringExtra(EXTRA_KEY_SHARE_URL);
        // When the extras are absent, the title is not fixed and the more menu is shown.
        boolean isFixLabel = intent.getBooleanExtra(EXTRA_KEY_FIX_LABEL, false);
        boolean showMoreMenu = intent.getBooleanExtra(EXTRA_KEY_SHOW_MORE_MENU, true);
        
        // On onNewIntent the existing fragment is reused, so the new URL and settings go to the
        // same fragment instance.
        if (mWebViewFragment == null){
            mWebViewFragment = new WebViewFragment();
        }
        mWebViewFragment.setInitParams(startUrl, shareUrl, label, isFixLabel, showMoreMenu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is the only item handled here. It logs the close event and then finishes
        // the screen.
        boolean handled = true;
        switch (item.getItemId()) {
            
            case android.R.id.home:
                UserLogWriter.print(UserLogger.EVENT_BTN_CLOSE_WEBVIEW);
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        
        return handled;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result means the fragment consumed the key. In that case the activity's default
        // handling, which for the back key would close the screen, is skipped.
        boolean goToHistory = mWebViewFragment.onKeyDown(keyCode, event);
        if (goToHistory) {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
}
