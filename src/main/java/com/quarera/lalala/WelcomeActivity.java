/*
 * Splash screen that hands straight off to GalGameActivity when PreferenceHelper says the guide is
 * still needed. Otherwise it shows a fading start image and opens MainActivity after mDelayTime.
 * In both cases onCreate also starts analytics with the build channel, tries an automatic login
 * and requests the lottery URL. Back presses are ignored, and onDestroy cancels the pending
 * hand-off.
 */
package com.quarera.lalala;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.quarera.lalala.device.AppConfig;
import com.quarera.lalala.galgame.ActorControl;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.utils.PreferenceHelper;
import com.quarera.utils.ResUrlUtils;
import com.quarera.utils.UMUtil;

import java.util.Random;

public class WelcomeActivity extends BaseActivity {
    private static final String TAG = "WelcomeActivity";

    private ImageView mIvWelcome;
    /**
     * Milliseconds the start image stays before MainActivity opens.
     */
    private int mDelayTime = 2000;
    private Runnable mGo2Main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_welcome);

        showDebugInfo();

        mIvWelcome = (ImageView) findViewById(R.id.iv_start_pic);

        if (PreferenceHelper.isNeedGo2GuideActivity(this)) {
            Intent intent = new Intent(this, GalGameActivity.class);
            startActivity(intent);
            finish();
        } else {
            loadStartPic();
            // Posted on the image view so onDestroy can cancel it through the same view.
            mIvWelcome.postDelayed(mGo2Main = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    // The fade override follows startActivity and finish, as
                    // overridePendingTransition requires.
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            }, mDelayTime);
        }

        // These run in both branches, including the one that has already called finish.
        UMUtil.init(this, AppConfig.CHANNEL);

        AccountHelper.autoLogin(getApplicationContext());
        ResUrlUtils.requestLotteryUrl(this);
    }

    @Override
    protected void onDestroy() {
        // A splash rebuilt within the delay leaves the hand-off to its new instance.
        mIvWelcome.removeCallbacks(mGo2Main);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //don't respond the back key
    }

    private void loadStartPic() {
        Random random = new Random();
        int[] welcome = {
                R.drawable.ic_angry_yz_qc,
                R.drawable.ic_cry_yz_qc,
                R.drawable.ic_despise_yz_qc,
                R.drawable.ic_shock_yz_qc,
                R.drawable.ic_shy_yz_qc,
                R.drawable.ic_smile_yz_qc
        };
        int index = random.nextInt(welcome.length);
        mIvWelcome.setImageResource(ActorControl.getWelComeLoadImg(this));
        mIvWelcome.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
    }

    private void showDebugInfo() {
        String info = "";
        if (!TextUtils.isEmpty(info)) {
            info = info + "VERSION";
            Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
        }
    }
}
