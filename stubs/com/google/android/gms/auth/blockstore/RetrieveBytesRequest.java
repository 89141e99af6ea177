// Stand-in for Google Blockstore (it needs the Play services app on the device): which keys to read.
package com.google.android.gms.auth.blockstore;

import java.util.ArrayList;
import java.util.List;

public class RetrieveBytesRequest {
    private final List<String> mKeys;

    private RetrieveBytesRequest(List<String> keys) {
        mKeys = keys;
    }

    public List<String> getKeys() {
        return mKeys;
    }

    public static class Builder {
        private List<String> mKeys = new ArrayList<>();

        public Builder setKeys(List<String> keys) {
            mKeys = new ArrayList<>(keys);
            return this;
        }

        public RetrieveBytesRequest build() {
            return new RetrieveBytesRequest(mKeys);
        }
    }
}
