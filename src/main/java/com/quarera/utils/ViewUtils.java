package com.quarera.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Toasts and small view helpers of the screens.
 */
public class ViewUtils {
    /** The mail domains offered when an address is typed. */
    private static final String[] EMAIL_DOMAINS = {"qq.com", "163.com", "126.com", "sina.com",
            "gmail.com", "hotmail.com", "outlook.com", "sohu.com", "yahoo.com", "foxmail.com"};

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showCenterToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** A centred toast with an icon over its text on the given background (e.g. "+1" on a like). */
    public static void showSuperToast(Context context, int textRes, int iconRes, int bgRes) {
        View view = LayoutInflater.from(context).inflate(R.layout.utils_super_toast, null);
        view.setBackgroundResource(bgRes);
        ((ImageView) view.findViewById(R.id.iv_utils_toast_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.tv_utils_toast_text)).setText(textRes);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Offers whole addresses (the typed name with a known mail domain) in the field's drop-down.
     * With beforeAt false nothing is offered until "@" is typed; domains null means the usual
     * ones.
     */
    public static void onEmailAutoCompleteTvTextChanged(Context context, AutoCompleteTextView tv,
            String text, boolean beforeAt, String[] domains) {
        if (domains == null) {
            domains = EMAIL_DOMAINS;
        }
        ArrayList<String> items = new ArrayList<String>();
        int at = text == null ? -1 : text.indexOf('@');
        if (!TextUtils.isEmpty(text) && (at > 0 || (at < 0 && beforeAt))) {
            String name = at > 0 ? text.substring(0, at) : text;
            String typed = at > 0 ? text.substring(at + 1) : "";
            for (String domain : domains) {
                if (domain.startsWith(typed) && !domain.equals(typed)) {
                    items.add(name + "@" + domain);
                }
            }
        }
        tv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, items));
        if (items.isEmpty()) {
            tv.dismissDropDown();
        } else if (tv.getWindowToken() != null) {
            tv.showDropDown();
        }
    }
}
