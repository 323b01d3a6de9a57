/*
 * Two static sets of device model strings, each seeded with one entry when the class loads.
 */
package app.session5;

import java.util.HashSet;

public final class DeviceQuirks {

    public static final HashSet samsungModels = new HashSet<>();

    public static final HashSet nexusModels = new HashSet<>();

    static {
        samsungModels.add("SM-G93");
        nexusModels.add("Nexus 10");
    }
}
