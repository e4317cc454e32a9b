package zenritor.tilttofakegpslocation;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The host's test providers, which Robolectric leaves out: addTestProvider throws
 * SecurityException unless the app may mock locations and IllegalArgumentException for a provider
 * that is already there, and a fix set on a registered test provider becomes that provider's last
 * known location.
 */
@Implements(LocationManager.class)
public class ShadowTestProviders extends ShadowLocationManager {

    static boolean mayMockLocations = true;
    private final Set<String> testProviders = new HashSet<>();

    @Implementation
    protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
            boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
            int powerRequirement, int accuracy) {
        if (!mayMockLocations) {
            throw new SecurityException("not allowed to mock locations");
        }
        if (!testProviders.add(name)) {
            throw new IllegalArgumentException("Provider \"" + name + "\" already exists");
        }
    }

    @Implementation
    protected void removeTestProvider(String name) {
        testProviders.remove(name);
    }

    @Implementation
    protected void setTestProviderEnabled(String name, boolean enabled) {
        setProviderEnabled(name, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String name, Location location) {
        if (!testProviders.contains(name) || !location.isComplete()) {
            throw new IllegalArgumentException("no test provider " + name + " or an incomplete fix");
        }
        simulateLocation(location);
    }
}
