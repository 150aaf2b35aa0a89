/*
 * An immutable reading of the server's verify reply, taken once in the constructor with opt
 * getters. Missing fields give false and empty strings instead of throwing, so MLSDK can build one
 * even from an empty object.
 */
package com.melredor.sdk.verify;

import org.json.JSONObject;

/**
 * The MelreDor server's answer to a sid.
 */
public class MelreDorToken {
    private final boolean suc;
    private final String sdkUserID;
    private final String extension;

    public MelreDorToken(JSONObject json) {
        suc = json.optBoolean("suc");
        sdkUserID = json.optString("sdkUserID");
        extension = json.optString("extension");
    }

    public boolean isSuc() {
        return suc;
    }

    public String getSdkUserID() {
        return sdkUserID;
    }

    public String getExtension() {
        return extension;
    }
}
