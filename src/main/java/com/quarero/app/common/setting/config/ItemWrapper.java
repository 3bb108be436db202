/*
 * Named, keyed group of Items whose public fields match the JSON groups, with a factory that zips
 * parallel id and text lists.
 */
package com.quarero.app.common.setting.config;

import java.util.ArrayList;
import java.util.List;

public class ItemWrapper {
    public String key;
    public String name;

    public List<Item> item;

    public static ItemWrapper fromIdsAndTexts(String name, String key,
                                              List<String> ids, List<String> texts) {
        ItemWrapper wrapper = new ItemWrapper();
        // On a null key or list, or unequal sizes such as 3 ids and 2 texts, key, name and item
        // all stay null.
        if (key == null || ids == null || texts == null || ids.size() != texts.size()) {
            return wrapper;
        }
        wrapper.name = name;
        wrapper.key = key;
        wrapper.item = new ArrayList<Item>();
        for (int i = 0, len = ids.size(); i < len; i++) {
            wrapper.item.add(new Item(ids.get(i), texts.get(i)));
        }
        return wrapper;
    }


}
