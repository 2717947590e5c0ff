/*
 * Shows the message table from the content provider, newest first, and lets the user open a
 * message, delete one, or clear all of them. onCreate wires the action-bar clear button and the
 * list's click and long-click handlers, then calls loadMessageInfo. That method starts a cursor
 * loader whose results feed the private CursorAdapter, which turns each row into a
 * MessageLocalBean. Deleting and marking as read go through DbServerDataUtils, and none of these
 * handlers touch the adapter directly. Leaving with the back button marks every message as read.
 */
package com.quarera.lalala;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarera.app.AlertDialog;
import com.quarera.lalala.adapter.MessageViewHolder;
import com.quarera.lalala.data.MessageLocalBean;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.DbServerDataUtils;

public class MessageActivity extends BaseActivity {
    private static final String TAG = "MessageActivity";

    /**
     * The same loader id is passed to both initLoader and restartLoader, so a repeat call replaces
     * the same loader instead of adding a second one.
     */
    private static final int LOAD_MSG = 101;

    private ListView mListMessages;
    private MessageListAdapter mAdapter;
    /**
     * This field is created lazily in loadMessageInfo, and whether it is null is how that method
     * chooses between init and restart.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mMessageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_one_list);

        initNormalActionBar();
        mTvMenu1.setVisibility(View.VISIBLE);
        mTvMenu1.setText(getString(R.string.a_label_clear));
        mTvMenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllMessage();
            }
        });
        mTvTitle.setText(getString(R.string.a_label_message_center));

        mListMessages = (ListView) findViewById(R.id.list);
        mListMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The overridden getItem moves the cursor to this row and builds a new bean, so
                // the tapped message is read from the current cursor.
                MessageLocalBean bean = (MessageLocalBean)mAdapter.getItem(position);
                bean.go2MessageContent(MessageActivity.this);
                DbServerDataUtils.updateMessageRead(MessageActivity.this, bean.id);
            }
        });
        mListMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared final so that the dialog's delete callback can capture it after this
                // handler returns.
                final MessageLocalBean bean = (MessageLocalBean)mAdapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
                builder.setTitle(R.string.a_dlg_title);
                builder.setMessage(R.string.a_dlg_delete_message);
                builder.setPositiveButton(R.string.a_dlg_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearOneMessage(bean);
                        LogUtils.LOGD(TAG, "delete message item");
                    }
                });
                builder.setNegativeButton(R.string.a_dlg_cancel, null);
                // A failure to show the dialog is logged rather than allowed to crash the click
                // handler.
                try {
                    builder.create().show();
                } catch(Exception e) {
                    LogUtils.LOGE(TAG, e);
                }
                // Returning true consumes the long press, so a normal item click is not also
                // delivered for it.
                return true;
            }
        });
        mListMessages.setDivider(null);
        mListMessages.setDividerHeight(0);
        // setPadding takes pixels, so this is 12 px above the first item, not 12 dp.
        mListMessages.setPadding(0, 12, 0, 0);
        loadMessageInfo();
    }

    /**
     * The first call creates the callbacks and inits loader LOAD_MSG. Any later call restarts it,
     * which drops the old query and runs a new one with the same callbacks.
     */
    private void loadMessageInfo() {
        if (mMessageLoader == null) {
            mMessageLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // The null projection, selection and arguments mean every column and row of
                    // Acg.Message.CONTENT_URI is loaded, sorted by the time column in descending
                    // order.
                    CursorLoader cl = new CursorLoader(MessageActivity.this,
                            Acg.Message.CONTENT_URI, null, null, null, "time DESC");

                    // Results are delivered at most once every 500 ms, so a burst of data changes
                    // produces a single update.
                    cl.setUpdateThrottle(500);// 延迟分发
                    return cl;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    LogUtils.LOGD(TAG, "loadMessageInfo onLoadFinished");
                    // The first result creates the adapter and attaches it to the list. Each later
                    // result swaps the cursor with changeCursor, which also closes the previous
                    // cursor.
                    if (mAdapter == null) {
                        mAdapter = new MessageListAdapter(MessageActivity.this, data);
                        mListMessages.setAdapter(mAdapter);
                    } else {
                        mAdapter.changeCursor(data);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    LogUtils.LOGD(TAG, "loadMessageInfo onLoaderReset");
                }
            };
            getSupportLoaderManager().initLoader(LOAD_MSG, null,
                    mMessageLoader);
        } else {
            getSupportLoaderManager().restartLoader(LOAD_MSG, null,
                    mMessageLoader);
        }
    }

    /**
     * The delete runs only from the OK button. Cancel has no listener and only dismisses the
     * dialog.
     */
    private void clearAllMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.a_dlg_title);
        builder.setMessage(R.string.a_dlg_msg_clear_all_message);
        builder.setPositiveButton(R.string.a_dlg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DbServerDataUtils.clearAllMessage(MessageActivity.this);
            }
        });
        builder.setNegativeButton(R.string.a_dlg_cancel, null);
        try {
            builder.create().show();
        } catch(Exception e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    private void clearOneMessage(MessageLocalBean bean) {
        DbServerDataUtils.removeOneMessage(this, bean.id);
    }

    /**
     * newView inflates a row and attaches a holder, and bindView reads the bean at the cursor's
     * current row and hands it to that holder. The false argument turns off auto-requery, so new
     * data arrives only through onLoadFinished.
     */
    private class MessageListAdapter extends CursorAdapter {
        public MessageListAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public void bindView(View contentView, Context context, Cursor cursor) {
            // This relies on the tag that the MessageViewHolder constructor set in newView.
            MessageViewHolder holder = (MessageViewHolder) contentView.getTag();

            MessageLocalBean bean = MessageLocalBean.readFromDB(context, cursor);

            holder.loadData(MessageActivity.this, bean);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View contentView = LayoutInflater.from(context).inflate(
                    R.layout.item_message, parent, false);

            // the holder attaches itself to the view as its tag
            new MessageViewHolder(contentView);
            return contentView;
        }

        @Override
        public Object getItem(int position) {
            // This repositions the adapter's own cursor, so the bean is read at once instead of
            // keeping a reference to the moved cursor.
            Cursor c = getCursor();
            c.moveToPosition(position);
            return MessageLocalBean.readFromDB(mContext, c);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and then every message is marked read.
        super.onBackPressed();
        // update read flag back
        DbServerDataUtils.updateMessageAllRead(this);
    }
}
