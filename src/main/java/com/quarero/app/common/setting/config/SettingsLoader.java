/*
 * Loads settings from the per-device asset "settings_<deviceId>.json", a JSON array of groups
 * parsed by Gson into ItemWrapper objects. merge then overlays a snapshot's maps on top.
 */
package com.quarero.app.common.setting.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarero.app.common.storage.DeviceManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

public class SettingsLoader extends SettingsConfig {

    /**
     * Any failure, such as a missing asset or bad JSON, is printed, and the loader comes back
     * holding only the groups stored before the failure.
     */
    public static SettingsLoader load(Context ctx) {
        SettingsLoader loader = new SettingsLoader();
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<List<ItemWrapper>>() {}.getType();
        try {
            String name = "settings_" + DeviceManager.getInstance().getDeviceId() + ".json";
            InputStream is = ctx.getResources().getAssets().open(name);
            InputStreamReader reader = new InputStreamReader(is);
            List<ItemWrapper> list;
            try {
                list = gson.fromJson(reader, type);
            } finally {
                // Closing the reader closes the asset stream too, whether parsing worked or not.
                reader.close();
            }
            for (ItemWrapper wrapper : list) {
                // Only the item lists are stored; names from the file never reach namesByKey.
                loader.putItems(wrapper.key, wrapper.item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loader;
    }

    public void merge(SettingsSnapshot snapshot) {
        // Snapshot keys replace the loader's entries; keys absent from the snapshot stay
        // unchanged.
        itemsByKey.putAll(snapshot.itemsByKey);
        namesByKey.putAll(snapshot.namesByKey);
    }
}
