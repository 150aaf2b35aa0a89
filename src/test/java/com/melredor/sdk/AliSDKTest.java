/*
 * Robolectric tests of AliSDK against the local HTTP server and the UCGameSdk imitation, judged
 * mostly by log lines. Each test starts with fresh singletons, AliSDK's lastClickTime reset by
 * reflection, and a new activity passed to MLSDK.init, so no token, receiver or throttle state
 * leaks between tests. Asynchronous results are awaited by polling while the main looper drains.
 * Outcomes are read as the newest log message of a given call.
 */
package com.melredor.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.UCGameSdk;

import com.melredor.sdk.verify.MelreDorToken;
import com.melredor.server.MelreDorServer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AliSDKTest {
    /**
     * The server is shared by all tests and started once, because the port is fixed and a second
     * bind would fail.
     */
    private static HttpServer server;
    private Activity game;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MelreDorServer.start(18917); // the manifest's ml_server_url
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void startGame() throws Exception {
        for (Class<?> c : new Class<?>[] {AliSDK.class, MLSDK.class, UCGameSdk.class}) {
            // Nulling the static instance fields makes each getInstance build a new object, which
            // drops tokens, listeners and registered receivers left by earlier tests.
            reset(c, "instance");
        }
        // Resetting lastClickTime to 0 keeps a test's first pay from being refused as too frequent
        // after a pay in an earlier test.
        reset(AliSDK.class, "lastClickTime");
        game = Robolectric.setupActivity(Activity.class);
        // init must come after the MLSDK reset, so that the new instance gets this activity and
        // the manifest settings.
        MLSDK.getInstance().init(game);
    }

    @Test
    public void splashFadesInThenCloses() {
        game.startActivity(new Intent(game, SplashActivity.class));
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).create().get();
        assertFalse(splash.isFinishing());
        // Idling lets the fade-in run to its end; only then is the splash expected to be
        // finishing.
        shadowOf(getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void initSucceedsWithTheManifestsGameIdAndFailsWithout() {
        AliSDK.getInstance().initSDK(MLSDK.getInstance().getSDKParams());
        // The imitation sends event 1 when gameParams has a positive gameId, and AliSDK is
        // expected to report that as code 1.
        assertEquals("onResult 1 init success", logged("onResult"));
        // An empty Bundle has no game id, so event 2 is sent and code 2 is expected.
        AliSDK.getInstance().initSDK(new MLSDKParams(new Bundle()));
        assertEquals("onResult 2 init failed", logged("onResult"));
    }

    @Test
    public void loginInitsFirstThenKeepsTheServersTokenOrReportsFailure() throws Exception {
        MelreDorToken token = login();
        // The server derives the account id from the sid and repeats it inside the extension JSON,
        // so the two must agree.
        assertEquals(token.getSdkUserID(), new JSONObject(token.getExtension()).getString("accountId"));
        // Event 5 with a message imitates a failed login; the message is expected to follow "login
        // failed.".
        UCGameSdk.defaultSdk().send(5, "net error");
        assertEquals("onResult 5 login failed.net error", logged("onResult"));
    }

    @Test
    public void logoutDropsTheToken() throws Exception {
        login();
        AliSDK.getInstance().logout();
        assertNull(MLSDK.getInstance().getUToken());
    }

    @Test
    public void accountSwitchIsAnsweredWithTheServersVerdict() throws Exception {
        AliSDK.getInstance().initSDK(MLSDK.getInstance().getSDKParams());
        UCGameSdk.defaultSdk().send(23, "new-sid");
        // Verification runs on a background thread, so the test polls until a token appears.
        await(() -> MLSDK.getInstance().getUToken() != null);
        assertEquals("switchAccountCallback {account_id=" + MLSDK.getInstance().getUToken().getSdkUserID()
                + ", sid=new-sid, success=true}", logged("switchAccountCallback"));
        // An empty sid makes the server answer suc false, so the switch is expected to be reported
        // with success=false and an empty account_id.
        UCGameSdk.defaultSdk().send(23, "");
        await(() -> logged("switchAccountCallback").endsWith("false}"));
        assertEquals("switchAccountCallback {account_id=, sid=, success=false}", logged("switchAccountCallback"));
    }

    @Test
    public void roleDataIsSubmittedWithZoneLevelAndCreationSeconds() {
        // roleCTime 1600000000500 in milliseconds is expected as 1600000000 seconds. serverId and
        // serverName are expected as zoneId and zoneName, and eventName is not passed on.
        submit("eventName", "createRole", "roleId", "7", "roleName", "Hero", "serverId", "3",
                "serverName", "S3", "roleLevel", "12", "roleCTime", "1600000000500");
        assertEquals("submitRoleData {roleCTime=1600000000, roleId=7, roleLevel=12, roleName=Hero, zoneId=3, zoneName=S3}",
                logged("submitRoleData"));
    }

    @Test
    public void roleDataIsSkippedAsTheRulesSay() {
        // Each call breaks one rule: null data, an empty map, an empty eventName, a logout event,
        // an empty roleId, or a non-numeric roleLevel. None of them may reach submitRoleData.
        AliSDK.getInstance().submitExtraData(null);
        submit();
        submit("eventName", "", "roleId", "7");
        submit("eventName", "logout", "roleId", "7");
        submit("eventName", "enterGame", "roleId", "");
        submit("eventName", "upgrade", "roleId", "7", "roleLevel", "high");
        assertNull(logged("submitRoleData"));
    }

    @Test
    public void payReachesUcWithTheTokensAccount() throws Exception {
        String accountId = login().getSdkUserID();
        pay("{\"sign\":\"abc\",\"amount\":\"100\"}");
        // Keys appear sorted because the imitation logs through a TreeMap; accountId comes from
        // the token, and signType is expected to be MD5.
        assertEquals("pay {accountId=" + accountId + ", amount=100, cpOrderId=o1, sign=abc, signType=MD5}", logged("pay"));
    }

    @Test
    public void payIsRefusedWithoutTokenTooOftenOrWithoutAmount() throws Exception {
        // With no token, pay is expected to show the re-login toast and go no further.
        pay("{}");
        assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
        login();
        pay("{\"sign\":\"abc\"}");
        // A missing amount in the extension is expected as code 11, carrying the JSON lookup's
        // message.
        assertEquals("onResult 11 No value for amount", logged("onResult"));
        // This pay follows the previous one inside the throttle window, so it is refused with the
        // too-frequent toast and no pay is logged.
        pay("{\"sign\":\"abc\",\"amount\":\"100\"}");
        assertEquals("操作太频繁，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(logged("pay"));
    }

    @Test
    public void payWithAServerOrderPaysTheSignedOrder() throws Exception {
        login();
        // The server numbers and signs the order; the await below covers both the request thread
        // and the UI-thread hop.
        AliSDK.getInstance().toChannelPayExt(game, new MLPayParams(), Map.of("amount", "600"));
        await(() -> logged("pay") != null);
        // cpOrderId is expected as digits from the server's counter, and sign as a 32-character
        // lowercase hex MD5.
        assertTrue(logged("pay"), logged("pay").matches(
                "pay \\{accountId=\\w+, amount=600, cpOrderId=\\d+, sign=[0-9a-f]{32}, signType=MD5}"));
    }

    @Test
    public void exitCancelledDoesNothingConfirmedEndsTheGame() {
        AliSDK.getInstance().initSDK(MLSDK.getInstance().getSDKParams());
        AliSDK.getInstance().exitSDK();
        // Cancel sends event 16, after which the game must keep running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(game.isFinishing());
        AliSDK.getInstance().exitSDK();
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        // This security manager turns System.exit into a SecurityException and records its status;
        // checkPermission is left empty so that nothing else is blocked.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException();
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        } catch (RuntimeException exited) {
        } finally {
            // Restoring the previous manager in finally lets later code exit normally.
            System.setSecurityManager(before);
        }
        assertTrue(game.isFinishing());
        // A status of 0 is expected to have been passed to System.exit.
        assertEquals(0, status[0]);
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // long fields return to 0L because setting null on a primitive field throws
        // IllegalArgumentException; object fields return to null.
        field.set(null, field.getType() == long.class ? 0L : null);
    }

    private static MelreDorToken login() throws InterruptedException {
        AliSDK.getInstance().login();
        // await gives up after 100 rounds of 50 ms, about 5 seconds, so the token can still be
        // null here.
        await(() -> MLSDK.getInstance().getUToken() != null);
        return MLSDK.getInstance().getUToken();
    }

    private static void pay(String extension) {
        MLPayParams payParams = new MLPayParams();
        payParams.setOrderID("o1");
        payParams.setExtension(extension);
        AliSDK.getInstance().pay(payParams);
    }

    private static void submit(String... entries) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            // Entries are read as key-value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException.
            map.put(entries[i], entries[i + 1]);
        }
        AliSDK.getInstance().submitExtraData(new MLUserExtraData(map));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so one that is already true returns at once.
        // The sleep lets background threads run, and idle delivers their runOnUiThread posts.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static String logged(String call) {
        // The trailing space keeps "pay" from matching longer call names. reduce keeps the last
        // match, and null means the call never logged.
        return ShadowLog.getLogs().stream().map(item -> item.msg).filter(msg -> msg.startsWith(call + " "))
                .reduce((first, last) -> last).orElse(null);
    }
}
