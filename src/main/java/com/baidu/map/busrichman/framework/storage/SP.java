/*
 * Gives lazy access to one shared ShareStorage over the preferences file publicSP, built with the
 * application instance from BRMApplication. It also holds key names for permission and tip flags.
 */
package com.baidu.map.busrichman.framework.storage;

import com.baidu.map.busrichman.BRMApplication;

public class SP {

    public static final String HAS_SHOW_PERMISSION = "has_show_permission";
    public static final String BUSLINE_TIP = "bus_line_tip";
    public static final String SUBWAY_TIP = "subway_tip";
    public static final String BUSSTATION_TIP = "bus_station_tip";

    private static final String publicSP = "publicSP";
    private static ShareStorage publicStorage = null;

    public static ShareStorage getPublic(){
        // The storage is created on the first call; later calls return the same object.
        if (publicStorage == null){
            publicStorage = new ShareStorage(BRMApplication.getInstance(), publicSP);
        }
        return publicStorage;
    }

    /**
     * Wipes every key in publicSP, including the URL overrides that DefaultUrlProvider reads.
     */
    public static void clearAllUserInfo() {
        // Goes through getPublic so the storage is created if it has not been yet.
        getPublic().clear();
    }

}
