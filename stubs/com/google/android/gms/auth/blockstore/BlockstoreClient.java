// Stand-in for Google Blockstore (it needs the Play services app on the device): keeps bytes by key
// for the device, beyond the app's own data, and answers with real Tasks.
package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class BlockstoreClient {
    /**
     * Kept only for the process's life; Blockstore keeps it across app reinstalls.
     */
    private static final Map<String, byte[]> s_device = new HashMap<>();

    /** Answers with the number of bytes stored. */
    public Task<Integer> storeBytes(StoreBytesData data) {
        synchronized (s_device) {
            s_device.put(data.getKey(), data.getBytes().clone());
        }
        return Tasks.forResult(data.getBytes().length);
    }

    /** Answers with the asked keys that hold bytes. */
    public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
        Map<String, RetrieveBytesResponse.BlockstoreData> found = new HashMap<>();
        synchronized (s_device) {
            for (String key : request.getKeys()) {
                byte[] bytes = s_device.get(key);
                if (bytes != null) {
                    found.put(key, new RetrieveBytesResponse.BlockstoreData(bytes.clone()));
                }
            }
        }
        return Tasks.forResult(new RetrieveBytesResponse(found));
    }
}
