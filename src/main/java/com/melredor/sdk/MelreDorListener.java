/*
 * The callback contract that MLSDK forwards to: login, switch and logout as they happen, and
 * onResult for numbered status messages such as 11 for a failed order request.
 */
package com.melredor.sdk;

import android.graphics.Bitmap;

import com.melredor.sdk.verify.MelreDorToken;

import java.util.Map;

/**
 * What the SDK layer reports back; MLSDK holds one.
 */
public interface MelreDorListener {
    /**
     * Runs on the UI thread after every verify, whether or not isSuc is true.
     */
    void onAuthResult(MelreDorToken authResult);

    void onResult(int code, String msg);

    void onInitResult(MLInitResult initResult);

    void onPayResult(MLPayResult payResult);

    void onSwitchAccount(Map info);

    void onSwitchAccount();

    void onLoginResult(Map info);

    void onScreenCapturer(IScreenCapturerCallBack iScreenCapturerCallBack);

    void onLogout();

    void onCustomData(String s);

    Bitmap onBitmap();
}
