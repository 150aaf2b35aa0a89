// Stand-in for the UC game SDK (a sign-in and billing service no registry here serves): each call answers
// by sending the matching event to the registered receiver, and logs what it was given.
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.TreeMap;
import java.util.UUID;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static UCGameSdk instance;
    private SDKEventReceiver receiver;

    public static UCGameSdk defaultSdk() {
        if (instance == null) {
            instance = new UCGameSdk();
        }
        return instance;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        this.receiver = receiver;
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        log("initSdk", params);
        ParamInfo game = (ParamInfo) params.get("gameParams");
        if (game != null && game.getGameId() > 0) {
            send(1);
        } else {
            send(2, "no gameId");
        }
    }

    /**
     * Answers at once with event 4 and a random sid, whereas the real SDK first shows its login
     * screen.
     */
    public void login(Activity activity, SDKParams params) {
        log("login", params);
        send(4, UUID.randomUUID().toString());
    }

    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        log("logout", params);
        send(13);
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        log("exit", params);
        new AlertDialog.Builder(activity).setMessage("Exit the game?")
                .setPositiveButton("OK", (dialog, which) -> send(15, "exit"))
                .setNegativeButton("Cancel", (dialog, which) -> send(16, "cancel"))
                .show();
    }

    public void switchAccountCallback(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        log("switchAccountCallback", params);
    }

    public void submitRoleData(Activity activity, SDKParams params) {
        log("submitRoleData", params);
    }

    /**
     * Only logs in this stub, whereas the real SDK opens its payment screen.
     */
    public void pay(Activity activity, SDKParams params) {
        log("pay", params);
    }

    /** What a person does in the SDK's own screens: sends the event, with its data, to the receiver. */
    public void send(int event, Object... data) {
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && subscribe.event() == event) {
                method.setAccessible(true);
                try {
                    method.invoke(receiver, data);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private void log(String call, SDKParams params) {
        Log.i(TAG, call + " " + (params == null ? "" : new TreeMap<>(params)));
    }
}
