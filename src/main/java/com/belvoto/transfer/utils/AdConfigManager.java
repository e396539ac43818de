/*
 * Loads per-placement ad settings, a count and a countType, from a JSON file named ad.json into a
 * name-keyed map held by a lazily created singleton. The constructor loads them once using the
 * application context. loadConfigs reads either the asset bundled in the APK or a copy in
 * app-private storage, whichever has the higher revision. It then parses three fixed placement
 * names. Any read or parse failure is swallowed, so the map can end up partly filled or empty.
 */
package com.belvoto.transfer.utils;

import android.content.Context;

import com.belvoto.transfer.TheApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.base.core.util.FileVersions;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager {
    private final static String tag = AdConfigManager.class.getSimpleName();

    private static AdConfigManager instance;

    private HashMap<String, AdConfig> configs = new HashMap<>();

    private AdConfigManager() {
        Context context = TheApplication.instance;
        loadConfigs(context);
    }

    /**
     * Creates the instance on the first call, which also triggers the load; later calls return the
     * same object.
     */
    public static AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    private static final class AdConfig {
        public int count;
        public int countType;

        /**
         * getInt throws when either key is missing or is not a number, and parseAdConfig relies on
         * that to skip the entry.
         */
        public AdConfig(JSONObject json) throws JSONException {
            count = json.getInt("count");
            countType = json.getInt("countType");
        }

        @Override
        public String toString() {
            return "AdConfig{" +
                    "count=" + count +
                    ", countType=" + countType +
                    '}';
        }
    }

    public void loadConfigs(Context context) {
        int assetRevision = FileVersions.getAssetVersion(context, "ad.json");
        final File file = context.getFileStreamPath("ad.json");
        final String filepath = file.getAbsolutePath();
        // When there is no downloaded copy, this revision is presumably lower than the asset's, so
        // the asset branch is taken.
        int fsRevision = FileVersions.getFileVersion(filepath, false);
        // Cleared before reading so that a reload drops stale entries even when the read below
        // fails.
        configs.clear();

        String json = null;

        try {
            // use the bundled asset when it is newer than the downloaded copy
            if (assetRevision > fsRevision) {
                InputStream assetFile = context.getAssets().open("ad.json");
                json = FileUtils.readStream(assetFile);
            } else {
                InputStream fsFile = new FileInputStream(file);
                json = FileUtils.readStream(fsFile);
            }

            // A malformed document throws here, and nothing is parsed at all.
            JSONObject root = new JSONObject(json);
            parseAdConfig(root, "fm_top_mini");
            parseAdConfig(root, "fm_bottom_mini");
            parseAdConfig(root, "fm_bottom_card");
        } catch (Exception e) {
        }
    }

    private void parseAdConfig(JSONObject node, String name) {
        // optJSONObject returns null for a missing or non-object entry; the AdConfig constructor
        // then throws and the name is simply left out of the map.
        JSONObject json = node.optJSONObject(name);
        try {
            AdConfig config = new AdConfig(json);
            configs.put(name, config);
        } catch (Exception e) {
        }
    }


}
