/*
 * One selectable setting value: an id plus default text and optional Chinese variants, resolved by
 * text().
 */
package com.quarero.app.common.setting.config;

import app.helper.LanguageCache;

public class Item {
    public String id;
    public String text;
    public String text_zh_rCN;
    public String text_zh;

    /**
     * Picks by cached language code, falling back to text when the variant is null. For example,
     * "zh" with text_zh null yields text.
     */
    public String text() {
        String lang = LanguageCache.getLanguage();
        switch (lang) {
            case "zh_rCN" :
                return text_zh_rCN == null ? text : text_zh_rCN;
            case "zh" :
                return text_zh == null ? text : text_zh;
            default:
                return text;
        }
    }

    public Item() {

    }

    public Item(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
