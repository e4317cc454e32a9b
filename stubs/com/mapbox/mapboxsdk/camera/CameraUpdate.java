// Stand-in for the Mapbox SDK (a native map renderer that can't run here): a camera move.
package com.mapbox.mapboxsdk.camera;

public class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getCameraPosition() {
        return position;
    }
}
