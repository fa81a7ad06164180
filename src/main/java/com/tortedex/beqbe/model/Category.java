/*
 * Holds one category read from JSON, with per-language names in translations and nested children.
 * getTranslation picks the name for the app's configured language, or the device language when
 * none is set, and falls back to Spanish.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;
import com.tortedex.beqbe.utils.AppConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Category implements Serializable {
    /**
     * A single shared instance; its fields keep their defaults, an id of -1 and an empty name,
     * unless code assigns them.
     */
    public static final Category EMPTY = new Category();
    public int id = -1;
    public String name = "";
    public HashMap<String,String> translations = new HashMap<>();
    public boolean selected = false;
    public List<Category> children = new ArrayList<>();
    public String cube = "";
    @SerializedName("parent_id")
    public Integer parentId = -1;
    @SerializedName("locales")
    public String locales = "";


    /**
     * Returns null when neither the chosen language nor "es" has an entry. With AppConfig.language
     * empty, a device language of "en" and only an "es" entry, the "en" lookup misses and the
     * Spanish text is returned.
     */
    public String getTranslation(){
        //current language from app config
        String currentLanguage = !AppConfig.language.isEmpty() ? AppConfig.language : Locale.getDefault().getLanguage();

        //try to get a translation for the current language, falling back to spanish
        String translation = translations.get(currentLanguage);
          if(null == translation){
            translation = translations.get("es");
          }
        return translation;
    }

    public void setName(String name) {
        this.name = name;
    }
}
