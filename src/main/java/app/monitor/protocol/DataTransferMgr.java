/*
 * Starts socket pairing: each pair method creates a RemoteControlSocket from the shared context,
 * this manager and a mode number (1 for device info, 2 for page monitor, 3 for page tuning). The
 * constructor also hands the context to PairedWifiManager.getInstance before any pairing call.
 * Context and device info are static, so every instance shares them and the last constructed
 * instance sets the context.
 */
package app.monitor.protocol;

import android.content.Context;

public class DataTransferMgr {

    private static Context context;
    private static String deviceInfo;

    public DataTransferMgr(Context appContext) {
        context = appContext;
        PairedWifiManager.getInstance(context);
    }

    private boolean isNetworkValid() {
        return true;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void pairDeviceInfo() {
        AppLogger.logDebug("== DataTransferMgr ==", "pairDeviceInfo(), start");
        if (isNetworkValid()) {
            // The socket is not stored here; this manager is passed in so the socket can reach it.
            new RemoteControlSocket(context, this, 1);
        } else {
            AppLogger.logDebug("== DataTransferMgr ==", "IP error ,pairWithDeviceInfo Fail.");
        }
    }

    public void pairWithPageMonitor() {
        AppLogger.logDebug("== DataTransferMgr ==", "pairWithPageMonitor(), start");
        if (isNetworkValid()) {
            new RemoteControlSocket(context, this, 2);
        } else {
            AppLogger.logDebug("== DataTransferMgr ==", "IP error ,pairWithPageTuning Fail.");
        }
    }

    public void pairWithPageTuning() {
        AppLogger.logDebug("== DataTransferMgr ==", "pairWithPageTuning(), start");
        if (isNetworkValid()) {
            new RemoteControlSocket(context, this, 3);
        } else {
            AppLogger.logDebug("== DataTransferMgr ==", "IP error ,pairWithPageTuning Fail.");
        }
    }

    /**
     * Stored statically, so a value set through one instance is returned by getDeviceInfo on any
     * other.
     */
    public void setDeviceInfo(String info) {
        deviceInfo = info;
    }

}
