// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android;

import android.content.Context;

/** Library entry point; holds the application context. */
public final class MapLibre {
    private static MapLibre instance;
    private final Context context;

    private MapLibre(Context context) {
        this.context = context;
    }

    public static synchronized MapLibre getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new MapLibre(app);
        }
        return instance;
    }
}
