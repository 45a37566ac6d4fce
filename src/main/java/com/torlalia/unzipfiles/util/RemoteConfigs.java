/*
 * Builds one FirebaseRemoteConfig holder on first use and installs the in-app defaults before
 * anyone reads it.
 */
package com.torlalia.unzipfiles.util;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out Firebase Remote Config with the app's in-app defaults: the two subscription skus and
 * the countries whose users are asked for a rating (lowercase codes, comma-separated).
 */
public class RemoteConfigs {

    private static RemoteConfigs instance;

    private final FirebaseRemoteConfig config;

    private RemoteConfigs() {
        config = FirebaseRemoteConfig.getInstance();
        // These values answer any key that no fetched config supplies. The two sku defaults are
        // simply the key names, and countryRate lists only us.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("key_free", "key_free");
        defaults.put("key_paid", "key_paid");
        defaults.put("countryRate", "us");
        config.setDefaults(defaults);
    }

    /**
     * Synchronized so two threads asking at once still build a single instance.
     */
    public static synchronized RemoteConfigs getInstance() {
        if (instance == null) {
            instance = new RemoteConfigs();
        }
        return instance;
    }

    public FirebaseRemoteConfig getConfig() {
        return config;
    }
}
