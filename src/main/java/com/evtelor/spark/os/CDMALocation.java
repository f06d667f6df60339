package com.evtelor.spark.os;

import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

/**
 * CDMA cell location helpers.
 * 
 */
public final class CDMALocation {

    private CDMALocation() {
        /* we have static methods only */
    }

    /**
     * Get the network id of the current CDMA cell.
     * 
     * @param tm
     *            the telephony manager
     */
    public static int getLocationCode(TelephonyManager tm) {
        // The cast throws ClassCastException when the current cell location is not CDMA. Nothing
        // here catches it, so callers must.
        CdmaCellLocation l = (CdmaCellLocation) tm.getCellLocation();
        return l.getNetworkId();
    }

    public static int getCellId(TelephonyManager tm) {
        CdmaCellLocation l = (CdmaCellLocation) tm.getCellLocation();
        return l.getBaseStationId();
    }

}
