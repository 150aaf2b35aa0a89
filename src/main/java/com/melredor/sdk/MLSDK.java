/*
 * Central singleton that the other classes go through. init stores the activity and wraps the
 * manifest meta-data in MLSDKParams, and request builds GET calls to the server named by
 * ml_server_url. The login, switch and logout callbacks forward to the single MelreDorListener.
 * Login and account switch also start a background verify, and its token is stored on the UI
 * thread only when the server reports success. init and setSDKListener must run before any
 * callback or request, because those dereference context, sdkParams and listener.
 */
package com.melredor.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melredor.sdk.verify.MelreDorToken;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the game's activity, its settings, the one listener and the login token.
 */
public class MLSDK {
    private static final String TAG = "MLSDK";
    private static MLSDK instance;
    private Activity context;
    private MLSDKParams sdkParams;
    private MelreDorListener listener;
    private MelreDorToken uToken;

    public static MLSDK getInstance(){
        if(instance==null){
            instance=new MLSDK();
        }
        return instance;
    }

    /**
     * The game's start: keeps its activity and reads the manifest's meta-data settings.
     */
    public void init(Activity activity) {
        context = activity;
        try {
            sdkParams = new MLSDKParams(activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the app's own package is wrapped as unchecked, so init declares no
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    public Activity getContext() {
        return context;
    }

    public MLSDKParams getSDKParams() {
        return sdkParams;
    }

    public MelreDorToken getUToken() {
        return uToken;
    }

    public void setSDKListener(MelreDorListener listener) {
        this.listener = listener;
    }

    public void onResult(int code, String msg) {
        Log.d(TAG, "onResult " + code + " " + msg);
        // A listener must already be set; with none set, this line throws NullPointerException.
        listener.onResult(code, msg);
    }

    public void onLoginResult(Map info) {
        listener.onLoginResult(info);
        // The listener learns of the login before verification starts; the token arrives later
        // through onAuthResult.
        verify(info);
    }

    public void onSwitchAccount(Map info) {
        listener.onSwitchAccount(info);
        verify(info);
    }

    public void onLogout() {
        // The token is cleared before the listener runs, so getUToken already returns null inside
        // onLogout.
        uToken = null;
        listener.onLogout();
    }

    /**
     * Verifies the sid with the server off the main thread; a failed request gives a failed token.
     */
    private void verify(Map info) {
        new Thread(() -> {
            JSONObject reply;
            try {
                reply = request("verify", info);
            } catch (Exception e) {
                Log.e(TAG, "verify failed", e);
                // An empty object also makes the token's sdkUserID and extension empty strings,
                // and the listener is still told.
                reply = new JSONObject();
            }
            MelreDorToken token = new MelreDorToken(reply);
            context.runOnUiThread(() -> {
                // Only a successful token replaces uToken; a failure leaves any earlier token in
                // place.
                if (token.isSuc()) {
                    uToken = token;
                }
                listener.onAuthResult(token);
            });
        }).start();
    }

    /**
     * GETs path on the ml_server_url server with the entries as its query.
     */
    public JSONObject request(String path, Map<?, ?> entries) throws Exception {
        // The setting is joined directly to path, so it must end with a slash. For example, path
        // order with entries {amount=600} gives the setting plus order?amount=600&, with a
        // trailing ampersand.
        StringBuilder url = new StringBuilder(sdkParams.getString("ml_server_url")).append(path).append('?');
        for (Map.Entry<?, ?> e : entries.entrySet()) {
            url.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8")).append('&');
        }
        // openStream performs a GET; an HTTP error or a body that is not JSON surfaces as an
        // exception to the caller.
        try (InputStream in = new URL(url.toString()).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
