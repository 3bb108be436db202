/*
 * Holds setting groups in two maps keyed by group key: the Item lists and their display names.
 * Lookups walk a group's list in order and resolve text through Item.text(), so the results follow
 * the current language.
 */
package com.quarero.app.common.setting.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsConfig {
    public HashMap<String, List<Item>> itemsByKey;
    public HashMap<String, String> namesByKey;

    public SettingsConfig() {
        itemsByKey = new HashMap<>();
        namesByKey = new HashMap<>();
    }

    /**
     * An unknown key gives an empty list, not null. listTexts does the same and keeps the same
     * order, so ids and texts line up by index.
     */
    public List<String> listIds(String key) {
        List<String> result = new ArrayList<>();
        List<Item> items = itemsByKey.get(key);
        if (items != null) {
            for (Item item : items) {
                result.add(item.id);
            }
        }
        return result;
    }

    public List<String> listTexts(String key) {
        List<String> result = new ArrayList<>();
        List<Item> items = itemsByKey.get(key);
        if (items != null) {
            for (Item item : items) {
                result.add(item.text());
            }
        }
        return result;
    }

    public String findText(String key, String id) {
        if (key == null || id == null) {
            return null;
        }
        List<Item> items = itemsByKey.get(key);
        if (items != null) {
            for (Item item : items) {
                // Ids are compared ignoring case, and the first match in list order wins.
                if (id.equalsIgnoreCase(item.id)) {
                    return item.text();
                }
            }
        }
        return null;
    }

    public void addWrapper(ItemWrapper wrapper) {
        itemsByKey.put(wrapper.key, wrapper.item);
        namesByKey.put(wrapper.key, wrapper.name);
    }

    public void putItems(String key, List<Item> items) {
        itemsByKey.put(key, items);
    }

}
