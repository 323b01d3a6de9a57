// Stand-in for the super_native_extensions Flutter plug-in's DataProvider (a ContentProvider whose
// clipboard/drag data lives in the plug-in's native code; not served on Maven Central). The stand-in
// holds the data per URI in a map.
package com.renvarix.super_native_extensions;

import java.util.HashMap;
import java.util.Map;

public class DataProvider {
    public final Map<String, byte[]> data = new HashMap<>();

    public static byte[] getDataForUri(DataProvider provider, String uri, String mimeType) {
        return provider.data.get(uri);
    }
}
