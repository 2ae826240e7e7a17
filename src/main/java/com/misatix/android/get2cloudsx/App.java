package com.misatix.android.get2cloudsx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

public class App extends Application {

    private static Context mContext;
    private static Activity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // The cloud folders are made inside files/public, one level at a time.
        new File(getFilesDir(), "public").mkdir();
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    /**
     * Gives a dialog that is showing the app's colours: its buttons in colorSecondary.
     */
    public static void fixDlgStyle(Dialog dlg) {
        if (dlg instanceof AlertDialog) {
            int color = mContext.getColor(R.color.colorSecondary);
            ((AlertDialog) dlg).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
            ((AlertDialog) dlg).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        }
    }

    /**
     * The user's own XMPP account, kept in the app's preferences.
     */
    public static class XMPPGlobals {

        public static String getMyXmppJid() {
            return FileTransferActivity.getSharedPreferencesString("xmppJid");
        }

        public static String getMyXmppPW() {
            return FileTransferActivity.getSharedPreferencesString("xmppPW");
        }
    }
}
