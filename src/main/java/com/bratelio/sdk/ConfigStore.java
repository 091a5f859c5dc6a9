package com.bratelio.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The config of the last promote reply, held in memory.
 */
final class ConfigStore {

    private static Map<String, String> config = new HashMap<>();

    static synchronized void init() {
        config = new HashMap<>();
    }

    /**
     * Replaces the config. A null config from the reply counts as empty.
     */
    static synchronized void setConfig(Context context, Map<String, String> newConfig) {
        config = newConfig == null ? new HashMap<String, String>() : new HashMap<>(newConfig);
    }

}
