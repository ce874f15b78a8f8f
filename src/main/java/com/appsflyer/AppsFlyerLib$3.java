/*
 * Callback that merges incoming entries into a shared map and persists that map as JSON under
 * "deeplinkAttribution" through a weakly held context. On failure it persists the map as it
 * stands, then calls onAttributionFailure on a static field, but only when that field is non-null.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d {
    private AppsFlyerLib ˋ;
    private Map ˎ;
    private WeakReference ॱ;
    
    AppsFlyerLib$3(final AppsFlyerLib lib, final Map map, final WeakReference reference) {
        this.ˋ = lib;
        this.ˎ = map;
        this.ॱ = reference;
    }
    
    @Override
    public final void ˋ(final Map<String, String> map) {
        // Incoming entries overwrite existing entries with the same key, so the newest value wins.
        for (final String s : map.keySet()) {
            this.ˎ.put(s, map.get(s));
        }
        this.ˏ(this.ˎ);
        AppsFlyerLib.access$4400(this.ˎ);
    }
    
    @Override
    public final void ˊ(final String s) {
        if (AppsFlyerLib.ˏॱ != null) {
            this.ˏ(this.ˎ);
            AppsFlyerLib.ˏॱ.onAttributionFailure(s);
        }
    }
    
    private void ˏ(final Map<String, String> map) {
        // The context is held weakly; once it has been collected, the write is skipped silently
        // and the map is not persisted.
        if (this.ॱ.get() != null) {
            AppsFlyerLib.access$4100((Context)this.ॱ.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }
}
