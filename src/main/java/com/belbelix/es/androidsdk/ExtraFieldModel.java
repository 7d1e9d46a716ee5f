/*
 * Parses one JSON extra field into an id, a type and a value. createList builds a list from a JSON
 * array and keeps only entries that have a known type and a non-empty id.
 */
package com.belbelix.es.androidsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ExtraFieldModel {

    private String id = "";
    private Type type = null;
    private String value = "";

    ExtraFieldModel(JSONObject extraFieldJson) {
        // Set first so a null JSON object, or a type string that fails to parse, leaves the model
        // INVALID.
        this.type = Type.INVALID;
        if (extraFieldJson != null) {
            this.id = extraFieldJson.optString("id");
            try {
                // Matching ignores case, so "image" gives IMAGE; a missing, unknown or empty type
                // makes valueOf throw, and the catch keeps INVALID.
                this.type = Type.valueOf(extraFieldJson.optString("type").toUpperCase());
            } catch (Exception e) {

            }

            this.value = extraFieldJson.optString("value");
        }
    }

    public static List<ExtraFieldModel> createList(JSONArray jsonArray) {
        List<ExtraFieldModel> list = new ArrayList<ExtraFieldModel>();

        if (jsonArray != null) {

            ExtraFieldModel extra;

            int length = jsonArray.length();
            for (int i = 0; i < length; ++i) {
                // A non-object element gives null here, which builds an invalid model that is then
                // skipped.
                extra = new ExtraFieldModel(jsonArray.optJSONObject(i));
                if (extra.isValid()) {
                    list.add(extra);
                }
            }
        }

        return list;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isValid() {
        return type != Type.INVALID && !TextUtils.isEmpty(id);
    }

    enum Type {
        INVALID, TEXT, IMAGE
    }


}
