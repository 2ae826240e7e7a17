package com.misatix.android.get2cloudsx;

import android.webkit.CookieManager;

import java.net.ServerSocket;

/**
 * The cloud providers' sign-in state on this device.
 */
public class auth {

    // The socket on which a provider's sign-in listens for its redirect. The picker closes it
    // once, and mServerClosed tells that it did.
    public static ServerSocket mServer;
    public static boolean mServerClosed = false;

    // Ends the OneDrive sign-in session on this device by clearing the web sign-in cookies.
    public static void OneDrive_Logout() {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
