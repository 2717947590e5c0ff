/*
 * Collects a dialog's parts in a Builder and assembles them into a platform alert dialog subclass
 * on create(). Each part is applied only when it was set, so an unset title, message or button
 * leaves the platform default. A list of items and a custom view share the content slot: when both
 * are set, the list is used and the view is dropped. show() is create() followed by showing the
 * dialog, and it returns the shown dialog.
 */
package com.quarera.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's alert dialog: a title, a message or a list of items or a view of its own, and up to
 * two buttons. Built with its Builder, used like the platform's AlertDialog.Builder.
 */
public class AlertDialog extends android.app.AlertDialog {

    /**
     * Protected, so outside code gets instances through Builder.create() rather than this
     * constructor.
     */
    protected AlertDialog(Context context) {
        super(context);
    }

    /**
     * Holds every part until create() is called; each setter returns the same Builder so calls
     * chain, and calling a setter twice keeps the last value.
     */
    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private CharSequence[] mItems;
        private DialogInterface.OnClickListener mItemsListener;
        private View mView;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        /** A null listener only closes the dialog. */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        /** A tap on an item calls the listener with its position and closes the dialog. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mItemsListener = listener;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        /**
         * Builds a fresh dialog on each call, so one Builder can make several dialogs with the
         * same parts; nothing is shown here.
         */
        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(mContext);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            // A button depends on its text, not its listener: a text with a null listener still
            // adds a button.
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            // The items are shown as one-line rows in a ListView that becomes the dialog's view;
            // this branch wins over setView.
            if (mItems != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_list_item_1, mItems));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The dialog is dismissed before the listener runs; the listener then gets
                        // the dialog and the tapped row's position, 0 for the first item, in
                        // onClick's second argument.
                        dialog.dismiss();
                        if (mItemsListener != null) {
                            mItemsListener.onClick(dialog, position);
                        }
                    }
                });
                dialog.setView(list);
            } else if (mView != null) {
                dialog.setView(mView);
            }
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
