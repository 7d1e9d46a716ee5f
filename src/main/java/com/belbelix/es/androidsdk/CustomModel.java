/*
 * Wraps a BaseModel, compares models by id, and exposes icon and image URLs that are null when the
 * asset is absent.
 */
package com.belbelix.es.androidsdk;

import android.text.TextUtils;

public class CustomModel extends BaseModel {

    public CustomModel(BaseModel jsonModel) {
        super(jsonModel);
    }

    @Override
    public boolean equals(Object o) {
        // Any non-null argument is cast to BaseModel, and equality depends only on ids.
        // TextUtils.equals treats two null ids as equal.
        if(o!=null) {
            BaseModel nativeModel = (BaseModel) o;
            return TextUtils.equals(this.getId(), nativeModel.getId());
        }
        return false;
    }

    public String getIconUrl() {
        return icon != null ? icon.getUrl() : null;
    }

    public String getImageUrl() {
        return image != null ? image.getUrl() : null;
    }

    @Override
    public int hashCode() {
        // Adds the id's hash to the inherited hash; getId must be non-null here.
        return super.hashCode() + this.getId().hashCode();
    }
}
