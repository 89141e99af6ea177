// Stand-in for Google Blockstore (it needs the Play services app on the device).
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public final class Blockstore {
    public static BlockstoreClient getClient(Context context) {
        return new BlockstoreClient();
    }
}
