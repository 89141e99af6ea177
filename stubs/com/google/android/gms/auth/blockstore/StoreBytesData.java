// Stand-in for Google Blockstore (it needs the Play services app on the device): bytes to keep under a key.
package com.google.android.gms.auth.blockstore;

public class StoreBytesData {
    private final byte[] mBytes;
    private final String mKey;

    private StoreBytesData(byte[] bytes, String key) {
        mBytes = bytes;
        mKey = key;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public String getKey() {
        return mKey;
    }

    public static class Builder {
        private byte[] mBytes;
        private String mKey;

        public Builder setBytes(byte[] bytes) {
            mBytes = bytes;
            return this;
        }

        public Builder setKey(String key) {
            mKey = key;
            return this;
        }

        public StoreBytesData build() {
            return new StoreBytesData(mBytes, mKey);
        }
    }
}
