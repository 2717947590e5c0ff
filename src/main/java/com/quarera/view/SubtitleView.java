package com.quarera.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.galgame.Sentence;
import com.quarera.utils.ResourceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The subtitle box of the companion: plays a Sentence letter by letter and fills the views around
 * it (portrait from loli_emoj, speaker name, choices). A tap (handleSubtitle) shows the rest of
 * the line at once; a tap on a finished line hands it to the EventListener and, when nothing
 * follows it (next <= 0), to the FinishSubtitlesListener.
 */
public class SubtitleView extends TextView {
    /** 每个字的显示间隔 */
    private static final long LETTER_DELAY = 50;

    private Sentence mSentence;
    private CharSequence mText = "";
    private int mShownCount;
    private boolean mPlaying;

    private ImageView mIvPortrait;
    private TextView mTvName;
    private View mChoiceA, mChoiceB;
    private View mOutsideBgView;
    private View mContainer;
    private TextView mTvTitle, mTvAuthor, mTvDate;

    private EventListener mEventListener;
    private FinishSubtitlesListener mFinishListener;

    private final Runnable mNextLetter = new Runnable() {
        @Override
        public void run() {
            if (mShownCount < mText.length()) {
                mShownCount++;
                setText(mText.subSequence(0, mShownCount));
                postDelayed(this, LETTER_DELAY);
            } else {
                finishPlaying();
            }
        }
    };

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hosts that set no click listener of their own still get the tap behaviour.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSubtitle(false);
            }
        });
    }

    /**
     * The views the sentence fills: portrait, speaker name and the two choice buttons (any may
     * be null).
     */
    public void setNameView(ImageView portrait, TextView name, View choiceA, View choiceB) {
        mIvPortrait = portrait;
        mTvName = name;
        mChoiceA = choiceA;
        mChoiceB = choiceB;
    }

    /**
     * The class tab's card: the icon keeps the image its host gives it; title gets the speaker,
     * author the nickname, date the day the line is shown.
     */
    public void setViews(ImageView icon, TextView title, TextView author, TextView date) {
        mTvTitle = title;
        mTvAuthor = author;
        mTvDate = date;
    }

    /** Shown while a sentence is, hidden without one. */
    public void setContainer(View container) {
        mContainer = container;
    }

    /** The dimmed backdrop behind the box: shown and hidden with the sentence. */
    public void setOutsideBgView(View view) {
        mOutsideBgView = view;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public void setFinishiSubtitleListener(FinishSubtitlesListener listener) {
        mFinishListener = listener;
    }

    public Sentence getSentence() {
        return mSentence;
    }

    public void setSentence(Sentence sentence) {
        setSubTitle(sentence);
    }

    /**
     * Starts playing the sentence; null clears the box.
     */
    public void setSubTitle(Sentence sentence) {
        removeCallbacks(mNextLetter);
        mSentence = sentence;
        mPlaying = false;
        showChoices(false);
        int visibility = sentence == null ? View.GONE : View.VISIBLE;
        if (mOutsideBgView != null) {
            mOutsideBgView.setVisibility(visibility);
        }
        if (mContainer != null) {
            mContainer.setVisibility(visibility);
        }
        if (sentence == null) {
            mText = "";
            setText("");
            return;
        }
        if (mIvPortrait != null && !TextUtils.isEmpty(sentence.loli_emoj)) {
            String emoj = sentence.loli_emoj;
            int dot = emoj.indexOf('.');
            int res = ResourceUtils.getResource(getContext(), dot < 0 ? emoj : emoj.substring(0, dot));
            if (res != 0) {
                mIvPortrait.setImageResource(res);
            }
        }
        if (mTvName != null) {
            mTvName.setText(sentence.name);
        }
        if (mTvTitle != null) {
            mTvTitle.setText(sentence.name);
        }
        if (mTvAuthor != null) {
            mTvAuthor.setText(sentence.nickname);
        }
        if (mTvDate != null) {
            mTvDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        mText = sentence.sentence == null ? "" : sentence.sentence;
        mShownCount = 0;
        mPlaying = true;
        setText("");
        post(mNextLetter);
    }

    /**
     * A tap on the box: while the line plays, shows all of it; on a shown line, hands it on.
     *
     * @param skip true hands a playing line on at once, without the second tap
     */
    public void handleSubtitle(boolean skip) {
        if (mSentence == null) {
            return;
        }
        if (mPlaying) {
            removeCallbacks(mNextLetter);
            finishPlaying();
            if (!skip) {
                return;
            }
        }
        Sentence sentence = mSentence;
        if (mEventListener != null) {
            mEventListener.onSubtitleFinish(sentence);
        }
        if (sentence.next <= 0 && mFinishListener != null) {
            mFinishListener.onSubtitlesFinish(sentence);
        }
    }

    private void finishPlaying() {
        mPlaying = false;
        mShownCount = mText.length();
        setText(mText);
        showChoices(mSentence != null && mSentence.hasChoice);
    }

    private void showChoices(boolean show) {
        bindChoice(mChoiceA, show, show ? mSentence.choiceA : null, show ? mSentence.choiceAListener : null);
        bindChoice(mChoiceB, show, show ? mSentence.choiceB : null, show ? mSentence.choiceBListener : null);
    }

    private static void bindChoice(View choice, boolean show, String text, OnClickListener listener) {
        if (choice == null) {
            return;
        }
        if (choice instanceof TextView) {
            ((TextView) choice).setText(text);
        }
        choice.setOnClickListener(listener);
        choice.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public interface EventListener {
        /** The shown line was tapped through. */
        void onSubtitleFinish(Sentence sentence);
    }

    public interface FinishSubtitlesListener {
        /** The last line of a dialogue (no next) was tapped through. */
        void onSubtitlesFinish(Sentence sentence);
    }
}
