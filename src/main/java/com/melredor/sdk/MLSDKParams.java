/*
 * A thin read-only view over the meta-data Bundle that MLSDK.init supplies; missing keys give
 * Bundle's defaults of 0, false or null.
 */
package com.melredor.sdk;

import android.os.Bundle;

/**
 * The settings, read from the manifest's meta-data.
 */
public class MLSDKParams {
    private final Bundle data;

    public MLSDKParams(Bundle data) {
        this.data = data;
    }

    public int getInt(String key) {
        return data.getInt(key);
    }

    public boolean getBoolean(String key) {
        return data.getBoolean(key);
    }

    public String getString(String key) {
        return data.getString(key);
    }
}
