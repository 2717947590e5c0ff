/*
 * init inflates the layout, binds the views and applies the starting mode. setActor and setDetail
 * set the mode and content, then showMode toggles the profile panel and the switch label. flip
 * animates scaleX to 0, passes the opposite mode to the listener, then scales back to 1, with the
 * switch disabled throughout. flip never changes mMode itself. The mode changes only through
 * construction, setActor or setDetail.
 */
package com.quarera.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.lalala.galgame.Actor;
import com.quarera.utils.ResourceUtils;

/**
 * A page of the actor picker (SelectActorDialog). Mode 0 shows the actor's picture, mode 1 its
 * profile over it. The switch button flips the page and asks the EventListener to change the
 * mode (onDetailClick: 1 to the profile, 0 back), between beforeDetailClick and afterDetailClick.
 */
public class SelectActorView extends FrameLayout {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_DETAIL = 1;
    /**
     * Each half of the flip takes this many milliseconds, about 300 ms in all.
     */
    private static final long FLIP_DURATION = 150;

    private int mMode;
    private ImageView mIvEmoj;
    private View mDetailPannel;
    private TextView mTvName, mTvInfo, mTvIntro, mTvSwitch;
    private EventListener mEventListener;

    public SelectActorView(Context context, int mode) {
        super(context);
        init(mode);
    }

    public SelectActorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(MODE_NORMAL);
    }

    private void init(int mode) {
        mMode = mode;
        LayoutInflater.from(getContext()).inflate(R.layout.view_select_actor, this, true);
        mIvEmoj = (ImageView) findViewById(R.id.view_actor_emoj);
        mDetailPannel = findViewById(R.id.view_actor_detail_pannel);
        mTvName = (TextView) findViewById(R.id.view_actor_name);
        mTvInfo = (TextView) findViewById(R.id.view_actor_info);
        mTvIntro = (TextView) findViewById(R.id.view_actor_intro);
        mTvSwitch = (TextView) findViewById(R.id.view_actor_switch);
        mTvSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flip();
            }
        });
        showMode();
    }

    public void setEventLisenter(EventListener listener) {
        mEventListener = listener;
    }

    /** Normal mode: the actor's picture. */
    public void setActor(Actor actor) {
        // Texts from an earlier setDetail stay in the views, but the panel is hidden.
        mMode = MODE_NORMAL;
        showEmoj(actor);
        showMode();
    }

    /** Detail mode: the actor's profile. */
    public void setDetail(Actor actor) {
        mMode = MODE_DETAIL;
        showEmoj(actor);
        // A null actor still switches to detail mode and keeps the previous texts.
        if (actor != null) {
            mTvName.setText(actor.getName());
            // If the colour text cannot be parsed, the name falls back to white instead of
            // throwing.
            try {
                mTvName.setTextColor(Color.parseColor(actor.getActorColor()));
            } catch (RuntimeException e) {
                mTvName.setTextColor(Color.WHITE);
            }
            mTvInfo.setText(getContext().getString(R.string.view_label_actor_info, actor.getActorHeight(),
                    actor.getBirthday(), actor.getConstellation(), actor.getBloodType()));
            mTvIntro.setText(actor.getIntroduction());
        }
        showMode();
    }

    private void showEmoj(Actor actor) {
        // The picture stays as it was when the actor has no picture name.
        if (actor == null || TextUtils.isEmpty(actor.getSelectEmoj())) {
            return;
        }
        String emoj = actor.getSelectEmoj();
        // Anything from the first dot on is dropped before the resource lookup, so a name like
        // "a.png" is looked up as "a".
        int dot = emoj.indexOf('.');
        int res = ResourceUtils.getResource(getContext(), dot < 0 ? emoj : emoj.substring(0, dot));
        // A result of 0 is taken as no such resource and leaves the picture unchanged.
        if (res != 0) {
            mIvEmoj.setImageResource(res);
        }
    }

    private void showMode() {
        mDetailPannel.setVisibility(mMode == MODE_DETAIL ? View.VISIBLE : View.GONE);
        mTvSwitch.setText(mMode == MODE_DETAIL ? R.string.view_label_actor_back : R.string.view_label_actor_detail);
    }

    /** Folds the page, lets the listener switch the mode, unfolds it. */
    private void flip() {
        // Without a listener the button does nothing, since only the listener changes the mode.
        if (mEventListener == null) {
            return;
        }
        // The switch stays disabled until the unfold ends, so a second tap cannot start another
        // flip mid-animation.
        mTvSwitch.setEnabled(false);
        mEventListener.beforeDetailClick();
        animate().scaleX(0f).setDuration(FLIP_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The listener is called while the page is folded flat, so the content change is
                // hidden. It receives the mode opposite to the current one.
                mEventListener.onDetailClick(mMode == MODE_DETAIL ? MODE_NORMAL : MODE_DETAIL, SelectActorView.this);
                animate().scaleX(1f).setDuration(FLIP_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mTvSwitch.setEnabled(true);
                        // afterDetailClick runs only after the page is fully unfolded.
                        mEventListener.afterDetailClick();
                    }
                });
            }
        });
    }

    public interface EventListener {
        /** type 0: back to the picture; 1: to the profile. */
        void onDetailClick(int type, SelectActorView view);

        void beforeDetailClick();

        void afterDetailClick();
    }
}
