// Stand-in for Google Blockstore (it needs the Play services app on the device): the bytes read.
package com.google.android.gms.auth.blockstore;

import java.util.Map;

public class RetrieveBytesResponse {
    private final Map<String, BlockstoreData> mData;

    RetrieveBytesResponse(Map<String, BlockstoreData> data) {
        mData = data;
    }

    public Map<String, BlockstoreData> getBlockstoreDataMap() {
        return mData;
    }

    public static class BlockstoreData {
        private final byte[] mBytes;

        BlockstoreData(byte[] bytes) {
            mBytes = bytes;
        }

        public byte[] getBytes() {
            return mBytes;
        }
    }
}
