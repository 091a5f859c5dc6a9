package com.bratelio.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The config of the last promote reply. It is held in memory and kept as JSON under "config" in
 * the "bratelio_preferences" file, so a later start can read it before its own reply comes.
 */
final class ConfigStore {

    private static Map<String, String> config = new HashMap<>();

    /**
     * Empties the memory copy. The kept copy stays and is read again by the next get.
     */
    static synchronized void init() {
        config = new HashMap<>();
    }

    /**
     * Replaces the config and keeps it. A null config from the reply counts as empty.
     */
    static synchronized void setConfig(Context context, Map<String, String> newConfig) {
        config = newConfig == null ? new HashMap<String, String>() : new HashMap<>(newConfig);
        context.getSharedPreferences("bratelio_preferences", Context.MODE_PRIVATE)
            .edit().putString("config", new Gson().toJson(config)).apply();
    }

    /**
     * While the memory copy is empty, the kept copy is loaded first.
     */
    static synchronized String get(Context context, String name, String defValue) {
        if (config.isEmpty()) {
            String json = context.getSharedPreferences("bratelio_preferences", Context.MODE_PRIVATE)
                .getString("config", null);
            if (json != null) {
                config = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
            }
        }
        String value = config.get(name);
        return value != null ? value : defValue;
    }

}
