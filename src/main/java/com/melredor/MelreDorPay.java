/*
 * Fetches a payment order from the MelreDor server and hands it to AliSDK for payment. toGetOrder
 * sends the caller's info map to MLSDK.request on the "order" path from a background thread. On
 * the activity's UI thread it then copies the reply's orderID and extension into the given
 * MLPayParams and calls AliSDK.pay. Any failure is reported as code 11 through MLSDK.onResult.
 * MLSDK.init must have run first, because request reads its settings.
 */
package com.melredor;

import android.app.Activity;

import com.melredor.sdk.AliSDK;
import com.melredor.sdk.MLPayParams;
import com.melredor.sdk.MLSDK;

import java.util.Map;

import org.json.JSONObject;

/**
 * Pays through an order that the MelreDor server makes.
 */
public class MelreDorPay {
    private static MelreDorPay instance;

    public static MelreDorPay getInstance(){
        if(instance==null){
            instance=new MelreDorPay();
        }
        return instance;
    }

    /**
     * Asks the server for an order off the main thread, then pays it on the UI thread.
     */
    public void toGetOrder(Activity activity, MLPayParams payParams, Map info) {
        new Thread(() -> {
            try {
                JSONObject order = MLSDK.getInstance().request("order", info);
                // The UI-thread hop is needed because the request ran on a worker thread, and pay
                // is called with params already filled.
                activity.runOnUiThread(() -> {
                    payParams.setOrderID(order.optString("orderID"));
                    payParams.setExtension(order.optString("extension"));
                    AliSDK.getInstance().pay(payParams);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> MLSDK.getInstance().onResult(11, e.getMessage()));
            }
        }).start();
    }
}
