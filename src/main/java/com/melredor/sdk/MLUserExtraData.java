/*
 * Holds the role map by reference, without copying, for AliSDK.submitExtraData; the getter returns
 * that same map.
 */
package com.melredor.sdk;

import java.util.Map;

/**
 * The game's role data, as a map (eventName, roleId, roleName, serverId, ...).
 */
public class MLUserExtraData {
    private final Map<String, String> mapUserExtraData;

    public MLUserExtraData(Map<String, String> mapUserExtraData) {
        this.mapUserExtraData = mapUserExtraData;
    }

    public Map<String, String> getMapUserExtraData() {
        return mapUserExtraData;
    }
}
