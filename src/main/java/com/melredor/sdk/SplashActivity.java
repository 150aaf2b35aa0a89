/*
 * A full-screen splash that fades R.drawable.splash in over 1500 ms and finishes itself once the
 * fade ends, which returns to the activity below it. The tests expect it to be finishing after the
 * main looper idles.
 */
package com.melredor.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Shows the splash image fading in, then closes, back to the game that opened it.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash);
        // FIT_XY stretches the image to the view and ignores its aspect ratio.
        splash.setScaleType(ImageView.ScaleType.FIT_XY);
        setContentView(splash);
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(1500);
        fadeIn.setAnimationListener(new SplashAnimationListener(this));
        splash.startAnimation(fadeIn);
    }

    /**
     * The fade-in has ended.
     */
    static void onSplashEnd(SplashActivity activity) {
        activity.finish();
    }
}
