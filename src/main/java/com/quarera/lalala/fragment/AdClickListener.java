package com.quarera.lalala.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quarera.lalala.ClubPostListActivity;
import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.data.ClassBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.data.TopAdBean;
import com.quarera.utils.IntentUtils;

/**
 * Opens the target of a class-tab ad: an event, a club page or a post.
 */
class AdClickListener implements View.OnClickListener {
    private final NewClassFragment mFragment;
    private final TopAdBean mAd;

    AdClickListener(NewClassFragment fragment, TopAdBean ad) {
        mFragment = fragment;
        mAd = ad;
    }

    @Override
    public void onClick(View v) {
        Context context = mFragment.mActivity;
        if (context == null) {
            return;
        }
        if (ClassBean.TYPE_EVENT.equals(mAd.target_type)) {
            EventBean event = EventBean.readFromDB(context, mAd.target_id);
            // Only an event the schedule has stored can be shown: no query loads a single event.
            if (event != null) {
                IntentUtils.go2EventDetailActivity(context, event);
            }
        } else if (ClassBean.TYPE_CLUB.equals(mAd.target_type)) {
            Intent intent = new Intent(context, ClubPostListActivity.class);
            intent.putExtra("uuid", mAd.target_id);
            context.startActivity(intent);
        } else if (ClassBean.TYPE_DOC.equals(mAd.target_type)) {
            Intent intent = new Intent(context, DocDetailActivity.class);
            intent.putExtra("uuid", mAd.target_id);
            context.startActivity(intent);
        }
    }
}
