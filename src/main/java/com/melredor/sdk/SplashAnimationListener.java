/*
 * Forwards the end of a splash animation to SplashActivity.onSplashEnd with the activity it was
 * built for; animation start and repeat events are ignored.
 */
package com.melredor.sdk;

import android.view.animation.Animation;

final class SplashAnimationListener implements Animation.AnimationListener
{

    SplashAnimationListener(SplashActivity a)
    {
        activity = a;
    }

    public void onAnimationEnd(Animation animation)
    {
        SplashActivity.onSplashEnd(activity);
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
    }

    final SplashActivity activity;
}
