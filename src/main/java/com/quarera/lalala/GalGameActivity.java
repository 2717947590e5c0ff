/*
 * Plays a scripted welcome dialogue of seven sentences across five background scenes, then leaves
 * for the login screen. initGuildeScene builds the whole script into mScenes once, and loadData
 * shows the sentence numbered mSentenceIndex inside the scene at mSceneIndex. When SubtitleView
 * reports a finished sentence, the listener moves both indices from that sentence's nextScene and
 * next fields and loads again. Taps on the background or the subtitle go to handleSubtitle(false).
 * Reaching the script's end and tapping skip both end in go2Login.
 */
package com.quarera.lalala;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quarera.lalala.galgame.Scene;
import com.quarera.lalala.galgame.Sentence;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.PreferenceHelper;
import com.quarera.view.SubtitleView;

import java.util.ArrayList;
import java.util.List;

public class GalGameActivity extends BaseActivity{
    private static final String TAG = "GalGameActivity";

    private View mTvSkip;
    private ImageView mIvScene;
    private ImageView mIvLoli;
    private SubtitleView mSubtitleView;

    /**
     * Read by list position through mSceneIndex, so each Scene's index field is set equal to its
     * position.
     */
    private List<Scene> mScenes;

    private int mSceneIndex;

    /**
     * Compared with Sentence.index rather than a list position, so numbering runs on across
     * scenes; sentence 2 is the only sentence of scene 1.
     */
    private int mSentenceIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_galgame);
        mTvSkip = findViewById(R.id.tv_jump_to_login);
        mIvScene = (ImageView)findViewById(R.id.iv_scene_bg);
        mIvLoli = (ImageView)findViewById(R.id.iv_gal_loli);

        mSubtitleView = (SubtitleView)findViewById(R.id.subtitle_gal);
        mSubtitleView.setNameView(mIvLoli,null,null,null);
        // Has to run before the first loadData, which reads mScenes.
        initGuildeScene();

        mIvScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubtitleView.handleSubtitle(false);
            }
        });

        mSubtitleView.setEventListener(new SubtitleView.EventListener() {
            @Override
            public void onSubtitleFinish(Sentence sentence) {
                // A nextScene of 0 counts as no jump, so scene 0 cannot be reached this way.
                // Example: sentence 1 finishes with nextScene 1 and next 2, so scene 1 opens on
                // sentence 2.
                if(sentence.nextScene > 0) {
                    mSceneIndex = sentence.nextScene;
                    mSentenceIndex = sentence.next;
                    loadData();
                }else {
                    // Only sentence 6 is left without next, so only that sentence ends the guide
                    // here.
                    if (sentence.next > 0) {
                        mSentenceIndex = sentence.next;
                        loadData();
                    } else {
                        mIvLoli.setVisibility(View.GONE);
                        go2Login();
                    }
                }
            }
        });
        mSubtitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubtitleView.handleSubtitle(false);
            }
        });
        mTvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go2Login();
            }
        });
        // Both indices start at zero, so the script opens on scene 0, sentence 0.
        loadData();
    }

    private void loadData(){
        Scene s = mScenes.get(mSceneIndex);
        // With no positive resource, the previous background stays in place.
        if(s.scene_bg_res > 0) {
            mIvScene.setImageResource(s.scene_bg_res);
        }
        // The scan has no break, so every sentence with a matching index is passed on in list
        // order. If none matches, the subtitle is left unchanged.
        for(Sentence scentence : s.sentences){
            if(scentence.index == mSentenceIndex){
                mSubtitleView.setSubTitle(scentence);
            }
        }
    }
    private void go2Login(){
        // Cleared on both the finished path and the skip path.
        PreferenceHelper.setNeedGo2GuideActivity(GalGameActivity.this, false);
        Bundle bundle = new Bundle();
        bundle.putBoolean("first_run", true);
        IntentUtils.go2Login(this, bundle, null);
        // Finishing the activity keeps Back from returning to the guide.
        finish();
    }

    private void initGuildeScene(){
        String[] contents = {
                "「 喵喵？没见过的孩子呢？」",
                "「你是新人喵？我带你熟悉一下学校吧喵！」",
                "「然后这里是班级，各个社团最新的帖子会被推送到这里喵~」",
                "「然后这里是社团，有着各式各样的社团，挑一些感兴趣的加入吧喵！」",
                "「看这里！这是事件卡牌哦~，看见感兴趣的内容可以订阅喵~」",
                "「更多有趣的内容等着你去发现哦~」",
                "「最后别忘记注册学籍啊！~」"
        };
        ArrayList<Sentence> sentencePool = new ArrayList<>();

        for(int i = 0; i < contents.length; i++){
            Sentence sentence = new Sentence();
            sentence.index = i;
            // The last sentence gets no next, which the finish listener treats as the end of the
            // guide.
            if(i != contents.length - 1){
                sentence.next = i + 1;
            }
            sentence.sentence = contents[i];
            sentence.loli_emoj = "ic_welcome_cat.png";
            sentencePool.add(sentence);
        }
        mScenes = new ArrayList<>();
        Scene scene1 = new Scene();
        scene1.index = 0;
        scene1.next = 1;
        scene1.scene_bg_res = R.drawable.welcome_bg_school1;
        scene1.sentences = new ArrayList<>();
        scene1.sentences.add(sentencePool.get(0));
        scene1.sentences.add(sentencePool.get(1));
        // Sentence 1 closes scene 0. Its nextScene 1 together with its next 2 moves the script
        // into scene 1.
        sentencePool.get(1).nextScene = 1;
        mScenes.add(scene1);

        Scene scene2 = new Scene();
        scene2.index = 1;
        scene2.next = 2;
        scene2.scene_bg_res = R.drawable.bg_welcome_banji;
        scene2.sentences = new ArrayList<>();
        scene2.sentences.add(sentencePool.get(2));
        sentencePool.get(2).nextScene = 2;
        mScenes.add(scene2);

        Scene scene3 = new Scene();
        scene3.index = 2;
        scene3.next = 3;
        scene3.scene_bg_res = R.drawable.bg_welcome_shetuan;
        scene3.sentences = new ArrayList<>();
        scene3.sentences.add(sentencePool.get(3));
        sentencePool.get(3).nextScene = 3;
        mScenes.add(scene3);

        Scene scene4 = new Scene();
        scene4.index = 3;
        scene4.next = 4;
        scene4.scene_bg_res = R.drawable.bg_welcome_kebiao;
        scene4.sentences = new ArrayList<>();
        scene4.sentences.add(sentencePool.get(4));
        sentencePool.get(4).nextScene = 4;
        mScenes.add(scene4);

        // Scene 4 sets no next. Its sentences 5 and 6 are chained only by next, so sentence 5
        // leads to 6 inside the same scene.
        Scene scene5 = new Scene();
        scene5.index = 4;
        scene5.scene_bg_res = R.drawable.welcome_bg_school1;
        scene5.sentences = new ArrayList<>();
        scene5.sentences.add(sentencePool.get(5));
        scene5.sentences.add(sentencePool.get(6));
        mScenes.add(scene5);
    }
}
