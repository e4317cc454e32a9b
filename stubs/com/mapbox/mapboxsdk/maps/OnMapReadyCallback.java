// Stand-in for the Mapbox SDK (a native map renderer that can't run here).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
