// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view. onCreate makes its map; getMapAsync hands the map over on the main looper, never
 * inside the call. The other lifecycle calls have nothing to do here, since nothing is drawn.
 */
public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final List<OnDidFinishLoadingMapListener> finishLoadingMapListeners = new ArrayList<>();
    private final List<OnDidFailLoadingMapListener> failLoadingMapListeners = new ArrayList<>();
    private final List<OnDidFinishLoadingStyleListener> finishLoadingStyleListeners = new ArrayList<>();
    private MapLibreMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ignores savedInstanceState, unlike MapLibre, which restores the camera and UI settings that
     * onSaveInstanceState stored.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new MapLibreMap(this);
        }
        for (OnMapReadyCallback callback : pendingCallbacks) {
            getMapAsync(callback);
        }
        pendingCallbacks.clear();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final MapLibreMap readyMap = map;
        if (readyMap == null) {
            pendingCallbacks.add(callback);
        } else {
            runLater(() -> callback.onMapReady(readyMap));
        }
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /**
     * Writes nothing to outState, unlike MapLibre, which saves the map's camera and UI settings
     * there.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** Drops the map and every callback not yet run. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        pendingCallbacks.clear();
        map = null;
    }

    public void addOnDidFinishLoadingMapListener(OnDidFinishLoadingMapListener listener) {
        finishLoadingMapListeners.add(listener);
    }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
        failLoadingMapListeners.add(listener);
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        finishLoadingStyleListeners.add(listener);
    }

    void runLater(Runnable runnable) {
        handler.post(runnable);
    }

    void didFinishLoadingStyle() {
        for (OnDidFinishLoadingStyleListener listener : new ArrayList<>(finishLoadingStyleListeners)) {
            listener.onDidFinishLoadingStyle();
        }
    }

    void didFinishLoadingMap() {
        for (OnDidFinishLoadingMapListener listener : new ArrayList<>(finishLoadingMapListeners)) {
            listener.onDidFinishLoadingMap();
        }
    }

    void didFailLoadingMap(String errorMessage) {
        for (OnDidFailLoadingMapListener listener : new ArrayList<>(failLoadingMapListeners)) {
            listener.onDidFailLoadingMap(errorMessage);
        }
    }

    public interface OnDidFinishLoadingMapListener {
        void onDidFinishLoadingMap();
    }

    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }
}
