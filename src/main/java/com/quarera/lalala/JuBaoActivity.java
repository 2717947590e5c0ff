/*
 * Lets the user check one or more report reasons and send them for a doc or a comment. The send
 * button gathers the texts of the checked rows, refuses an empty choice, checks login, and then
 * picks the request by mType; a comment report needs the comment's stored row for its doc id. One
 * progress handler serves both requests, closing the screen on success and showing an error on
 * failure.
 */
package com.quarera.lalala;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quarera.lalala.data.DocCommentBean;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.OtakuCommand;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.ViewUtils;

import org.json.JSONArray;

/**
 * Report screen for a doc (extra_jubao_type 0, uuid = doc uuid) or a comment (1, uuid = comment
 * uuid). The checked reasons are sent as report_type; a comment's doc id comes from its stored
 * row. The screen closes once the server has taken the report.
 */
public class JuBaoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent key and values for what is reported; any value other than TYPE_COMMENT is sent as a
     * doc report.
     */
    private static final String EXTRA_KEY_JUBAO_TYPE = "extra_jubao_type";
    private static final int TYPE_DOC = 0;
    private static final int TYPE_COMMENT = 1;

    private ListView mListTypes;
    private String mUuid;
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_jubao);
        initNormalActionBar();
        mTvTitle.setText(R.string.a_label_jubao);
        mTvMenu1.setVisibility(View.VISIBLE);
        mTvMenu1.setText(R.string.posts_label_jubao_send);
        mTvMenu1.setOnClickListener(this);

        mUuid = getIntent().getStringExtra(EXTRA_KEY_UUID);
        // Defaults to a doc report when the extra is missing.
        mType = getIntent().getIntExtra(EXTRA_KEY_JUBAO_TYPE, TYPE_DOC);

        mListTypes = (ListView) findViewById(R.id.list_jubao_type);
        mListTypes.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
                getResources().getStringArray(R.array.posts_jubao_types)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_menu_1) {
            sendReport();
        }
    }

    private void sendReport() {
        JSONArray types = new JSONArray();
        SparseBooleanArray checked = mListTypes.getCheckedItemPositions();
        for (int i = 0; i < mListTypes.getCount(); i++) {
            // The sparse array answers false for positions it does not hold, so only checked rows
            // go in.
            if (checked.get(i)) {
                // The reason's label itself, as shown in the list, is what the server receives.
                types.put(mListTypes.getItemAtPosition(i));
            }
        }
        // Checked before login, so an empty choice gets its hint without a login prompt.
        if (types.length() == 0) {
            ViewUtils.showCenterToast(this, R.string.posts_msg_jubao_no_type);
            return;
        }
        // Stops here when the login check returns false.
        if (!DialogUtils.checkLoginAndShowDlg(this)) {
            return;
        }
        PgDlgReqHandler handler = new PgDlgReqHandler(this, R.string.posts_msg_jubao_sending) {
            @Override
            public void onSuccess(String userfulData) {
                ViewUtils.showToast(JuBaoActivity.this, R.string.posts_msg_jubao_success);
                finish();
            }

            @Override
            public void onFail(String errorId) {
                if (!ErrorCode.showErrorMsgByCode(JuBaoActivity.this, errorId)) {
                    ViewUtils.showToast(JuBaoActivity.this, R.string.posts_msg_jubao_fail);
                }
            }
        };
        if (mType == TYPE_COMMENT) {
            // The comment's doc id is read from the local table; without a stored row nothing is
            // sent and the failure toast shows.
            DocCommentBean comment = DocCommentBean.readFromDB(this, mUuid);
            if (comment == null) {
                ViewUtils.showToast(this, R.string.posts_msg_jubao_fail);
                return;
            }
            OtakuCommand.jubaoDocComment(this, comment.post_id, mUuid, types, handler);
        } else {
            OtakuCommand.jubaoDoc(this, mUuid, types, handler);
        }
    }
}
