/*
 * Runs one whole session against the local server on port 18917 and prints what happens instead of
 * asserting anything. The session covers the splash, init, login, a role submission, a
 * server-ordered payment, an account switch, logout and a cancelled exit. settle runs after each
 * step that starts a background thread, because results return through runOnUiThread and must be
 * drained from the main looper.
 */
package com.melredor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSdk;

import com.melredor.sdk.AliSDK;
import com.melredor.sdk.MLPayParams;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.MLUserExtraData;
import com.melredor.sdk.SplashActivity;
import com.melredor.server.MelreDorServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The game's part; Android's log shows the answers. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws Exception {
        MelreDorServer.start(18917);
        ShadowLog.stream = System.out;
        Activity game = Robolectric.setupActivity(Activity.class);
        game.startActivity(new Intent(game, SplashActivity.class));
        // The intent is taken from the game's started activities, so the splash is built exactly
        // as startActivity requested.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        System.out.println("splash closed: " + splash.isFinishing());
        MLSDK.getInstance().init(game);
        AliSDK.getInstance().login();
        settle();
        // This line needs the verify thread to finish within settle's 500 ms; otherwise getUToken
        // is null and the line throws.
        System.out.println("token: " + MLSDK.getInstance().getUToken().getExtension());
        AliSDK.getInstance().submitExtraData(new MLUserExtraData(Map.of("eventName", "createRole",
                "roleId", "42", "roleName", "Hero", "roleLevel", "1", "roleCTime", "" + System.currentTimeMillis())));
        AliSDK.getInstance().toChannelPayExt(game, new MLPayParams(), Map.of("amount", "600"));
        settle();
        // Event 23 with a new sid imitates an account switch in the SDK's screens and triggers
        // another verify.
        UCGameSdk.defaultSdk().send(23, "switched-sid");
        settle();
        AliSDK.getInstance().logout();
        AliSDK.getInstance().exitSDK();
        // The negative button cancels the exit, so the JVM keeps running to the end of the test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
    }

    private static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
