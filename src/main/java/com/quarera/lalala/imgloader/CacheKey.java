/*
 * A cache key that combines an id string with one of the TYPE_ constants, so the same path cached
 * under two types holds two entries. A null id is stored as empty, which keeps hashCode and equals
 * free of null checks.
 */
package com.quarera.lalala.imgloader;

public class CacheKey {
    public CacheKey(int type, String id) {
        mId = id == null ? "" : id;
        mType = type;
    }

    public String mId;

    public int mType;

    public static final int TYPE_ICON = 0;
    public static final int TYPE_THUMB = 1;
    public static final int TYPE_PICKER = 2;
    public static final int TYPE_RAW = 3;

    /**
     * Hash and equality both use only the id and the type, so keys built separately for the same
     * pair hit the same entry.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mId.hashCode();
        result = prime * result + mType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if (this == obj) {
            res = true;
        } else if (obj instanceof CacheKey) {
            CacheKey ck = (CacheKey) obj;
            if (mId.equals(ck.mId)) {
                if (mType == ck.mType) {
                    res = true;
                }
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return "CacheKey [mId=" + mId + ", mType=" + mType + "]";
    }
}
