package com.misatix.android.get2cloudsx;

import java.io.File;

public class FileTransfer {

    // The quota cache of one profile. mQuotaProfile is -1 when none is cached.
    public static int mQuotaProfile = -1;
    public static boolean mQuotaReceived = false;
    public static double mQuota = 0.0;
    public static double mAvailable = 0.0;

    int mProfile;

    public FileTransfer(int profile) {
        mProfile = profile;
    }

    /**
     * Deletes everything in the cloud folder of the profile's current sync purpose: "priv" is the
     * private folder and "corp" the corporate one. With removeFolder the folder itself goes too.
     */
    public void ClearCloud(boolean removeFolder) {
        String syncPurpose = FileTransferActivity.getSharedPreferencesString("syncPurpose" + mProfile);
        String folder = syncPurpose.equals("priv") ? CloudPickerActivity.PRIVATE_FOLDER :
                syncPurpose.equals("corp") ? CloudPickerActivity.CORPORATE_FOLDER : null;
        if (folder != null) {
            delete(new File(App.getContext().getFilesDir(), "public" + File.separator + folder), removeFolder);
        }
    }

    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }
}
