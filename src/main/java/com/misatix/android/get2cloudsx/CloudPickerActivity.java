/*
 * Lets the user view, assign, add, edit, clear and delete cloud profiles for three roles: file
 * transfer, private cloud and corporate cloud. Each profile is stored in shared preferences under
 * keys with the profile index appended, numbered 0 up to cloudCount minus 1, and the roles hold
 * those indices in cloudProfile, privateProfile, corporateProfile and sharedProfile, with -1
 * meaning none. CloudsAdapter draws a list of headers, the assigned profiles and, while a role is
 * free, one row per provider type. Taps and long-taps turn list positions back into profiles, and
 * each change updates the preferences, reloads the fields and calls notifyDataSetChanged to redraw
 * the list.
 */
package com.misatix.android.get2cloudsx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

public class CloudPickerActivity extends AppCompatActivity {

    /**
     * Profile index used for file transfer. -1 stands for the built-in storage entry, which menu
     * id 647903 selects and the row shows as g2cStorage.
     */
    int mTransferProfile;
    /**
     * Profile indices of the private, corporate and shared roles. Each is -1 while no profile
     * holds that role.
     */
    int mPrivateProfile;
    int mCorporateProfile;
    int mSharedProfile;
    /**
     * Set in onCreate from the intent's data path. onNew reads it to decide whether a new profile
     * becomes the private or the corporate cloud.
     */
    public CloudSettingsActivity.Purpose mPurpose;
    /**
     * Number of stored profiles. A new profile gets this value as its index, and
     * deleteCloudProfile uses it to find the last slot.
     */
    int mCloudCount = 0;

    /**
     * Folder names that onNew creates under the app's files directory, inside a "public"
     * subfolder, for new corporate and private profiles.
     */
    public static String CORPORATE_FOLDER = "CorporateCloud";
    public static String PRIVATE_FOLDER = "PrivateCloud";
    public static String SHARED_FOLDER = "SharedCloud";

    /**
     * Row positions of the four section headers. CloudsAdapter recomputes them each time it draws
     * a row, and the long-click handler reads them, so they always match the layout that was last
     * drawn.
     */
    int mCorpHeadIndex;
    int mPrivHeadIndex;
    int mTransHeadIndex;
    int mAddHeadIndex;

    /**
     * Set to "priv" or "corp" from the pressed row just before the contact picker is started with
     * request 1910.
     */
    String purposeToShare;

    /**
     * True only when both the XMPP JID and the XMPP password are non-null and non-empty.
     */
    boolean mOfferShareCloud = false;

    @Override
    protected void onResume() {

        super.onResume();

        // Closes the auth server socket at most once. The close runs only while the socket is
        // still open and bound.
        if (!auth.mServerClosed) {
            if (auth.mServer != null && !auth.mServer.isClosed() && auth.mServer.isBound()) {
                try {
                    // The flag is set before close(), so the check above skips later attempts even
                    // when close() throws and mServer keeps its reference.
                    auth.mServerClosed = true;
                    auth.mServer.close();
                    auth.mServer = null;
                } catch (IOException e) {
                    // a failed close is ignored
                }
            }
        }
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this screen with App as the current activity each time it becomes visible.
        App.setCurrentActivity(this);
    }
    
    @Override
    public void onCreate(Bundle iCicle) {

        super.onCreate(iCicle);

        setContentView(R.layout.cloud_picker);

        // The path stays empty when the intent has no data, and an empty path selects Transfer in
        // the chain below.
        String path = "";
        if (getIntent() != null && getIntent().getData() != null) {
            path = getIntent().getData().getPath();
        }

        // A data path of exactly "priv" gives Private and "corp" gives Corporate. Any other path
        // gives Transfer.
        mPurpose = path.equals("priv") ? CloudSettingsActivity.Purpose.Private :
                path.equals("corp") ? CloudSettingsActivity.Purpose.Corporate :
                        CloudSettingsActivity.Purpose.Transfer;

        // A negative stored count is clamped to 0 and written back, so later index arithmetic
        // starts from a valid count.
        mCloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
        if (mCloudCount < 0) {
            mCloudCount = 0;
            FileTransferActivity.putSharedPreferencesInt("cloudCount", 0);
        }

        // Caches the four role indices. onDelete and onActivityResult reload them after other code
        // changes the preferences.
        mTransferProfile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
        mPrivateProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
        mCorporateProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        mSharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");

        String xmppUser = App.XMPPGlobals.getMyXmppJid();
        String xmppPW = App.XMPPGlobals.getMyXmppPW();
        if(xmppUser != null && !xmppUser.equals("") && xmppPW != null && !xmppPW.equals("")){
            mOfferShareCloud = true;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The adapter is given no items. The number of rows comes only from its overridden
        // getCount.
        CloudsAdapter adapter = new CloudsAdapter(this, R.layout.cloud_picker);

        ListView list = findViewById(R.id.list);
        // Plain taps are forwarded to onListItemClick, which maps the position to an action.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView)parent, v, position, id);
            }
        });
        list.setAdapter(adapter);
        list.setLongClickable(true);
        // Long-tapping a profile row opens a menu for that profile. Header rows and rows at or
        // below the "add cloud" header are ignored.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                int cloudProfile = -1;
                // The header indices read here were written by the adapter while drawing, so they
                // describe the rows the user actually sees.
                if (position != mTransHeadIndex && position != mPrivHeadIndex &&
                        position != mCorpHeadIndex && position < mAddHeadIndex){
                    // Row 1 is always the transfer row, and the private and corporate rows sit one
                    // below their headers. For example, with only a corporate profile, the
                    // corporate header is at 3 and position 4 maps to mCorporateProfile.
                    if (position == 1) {
                        cloudProfile = mTransferProfile;
                    } else if (position == mPrivHeadIndex + 1) {
                        cloudProfile = mPrivateProfile;
                    } else if (position == mCorpHeadIndex + 1){
                        cloudProfile = mCorporateProfile;
                    }
                    // Only a real stored profile gets delete and edit options. An index of
                    // cloudCount or more is ignored.
                    if(cloudProfile >= 0 && cloudProfile < mCloudCount){
                        final int selectedProfile = cloudProfile;
                        IconContextMenu icm = new IconContextMenu(CloudPickerActivity.this);
                        // These literal menu ids are matched again in the click listener below.
                        // Edit opens CloudSettingsActivity with request 1903, so onActivityResult
                        // redraws the list afterwards.
                        icm.addItem(R.string.delete, R.drawable.delete, 637901, false);
                        icm.addItem(R.string.editContact, R.drawable.cloud_config_top, 647902, false);
                        // The clear option is added only when the profile's authDataOK flag is 1,
                        // and never on the transfer row.
                        int authOK = FileTransferActivity.getSharedPreferencesInt("authDataOK" + cloudProfile);
                        if(position != mTransHeadIndex + 1 && authOK == 1){
                            icm.addItem(R.string.clearCloud, R.drawable.icon_clear_cloud, 657904, false);
                        }
                        icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                            @Override
                            public void onClick(int menuId) {
                                if(menuId == 637901){
                                    onDelete(selectedProfile);
                                } else if(menuId == 647902) {
                                    Intent intent = new Intent(CloudPickerActivity.this, CloudSettingsActivity.class);
                                    intent.putExtra("selectedProfile", selectedProfile);
                                    startActivityForResult(intent, 1903);
                                } else if(menuId == 657904) {
                                    // Row 3 can only be the private profile row here, so it passes
                                    // "priv". Any other row passes "corp".
                                    onClearCloud(selectedProfile, position == 3 ? "priv" : "corp");
                                }
                            }
                        });
                        // The menu title is the profile's stored name.
                        Dialog dlg = icm.createMenu(FileTransferActivity.getSharedPreferencesString("profilename" + selectedProfile), 0);
                        dlg.show();
                        App.fixDlgStyle(dlg);
                    } else if(cloudProfile < 0) {
                        final int selectedProfile = cloudProfile;
                        IconContextMenu icm = new IconContextMenu(CloudPickerActivity.this);
                        // On row 1 this adds nothing, so the menu stays empty.
                        if(position != mTransHeadIndex + 1) {
                            icm.addItem(R.string.clearCloud, R.drawable.icon_clear_cloud, 657904, false);
                        }
                        icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                            @Override
                            public void onClick(int menuId) {
                                if(menuId == 647902) {
                                    Intent intent = new Intent(CloudPickerActivity.this, EncPWActivity.class);
                                    intent.putExtra("selectedProfile", selectedProfile);
                                    intent.putExtra("syncPurpose", position == 3 ? "priv" : "corp");
                                    startActivityForResult(intent, 1903);
                                } else if(menuId == 657903) {
                                    Intent intent = new Intent(CloudPickerActivity.this, ContactPickerActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("allow_groups", false);
                                    purposeToShare = (position == 3 ? "priv" : "corp");
                                    startActivityForResult(intent, 1910);
                                } else if(menuId == 657905) {
                                    Intent intent = new Intent(CloudPickerActivity.this, ContactPickerActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("allow_groups", false);
                                    intent.putExtra("shared_cloud", true);
                                    startActivityForResult(intent, 1911);
                                } else if(menuId == 657906) {
                                    Intent intent = new Intent(CloudPickerActivity.this, ContactPickerActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("allow_groups", false);
                                    intent.putExtra("shared_cloud_accepted", true);
                                    startActivityForResult(intent, 1912);
                                } else if(menuId == 657904) {
                                    onClearCloud(selectedProfile, position == 3 ? "priv" : "corp");
                                }
                            }
                        });
                        // The dialog is shown only when at least one item was added, so an empty
                        // menu never appears.
                        if(icm.size() > 0) {
                            Dialog dlg = icm.createMenu(FileTransferActivity.getSharedPreferencesString("profilename" + (position - 2)), 0);
                            dlg.show();
                            App.fixDlgStyle(dlg);
                        }
                    }
                }
                // Returning true consumes the long press, so no ordinary click fires for the same
                // touch.
                return true;
            }
        });

        // Tints the action bar with the secondary colour after the list is set up.
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorSecondary));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

    }

    /**
     * Asks for confirmation before anything is removed. Only the OK button runs ClearCloud, and
     * Cancel leaves everything unchanged.
     */
    public void onClearCloud(int selectedProfile, String syncPurpose) {
        AlertDialog dlg = new AlertDialog.Builder(CloudPickerActivity.this).setMessage(getString(R.string.wantToDeleteAll))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds a FileTransfer bound to the chosen profile index, and
                        // ClearCloud(false) then runs on it.
                        FileTransfer fileTransfer = new FileTransfer(selectedProfile);
                        // the profile's sync purpose is swapped only for the duration of the clear
                        String old = FileTransferActivity.getSharedPreferencesString("syncPurpose" + selectedProfile);
                        FileTransferActivity.putSharedPreferencesString("syncPurpose" + selectedProfile, syncPurpose);
                        fileTransfer.ClearCloud(false);
                        FileTransferActivity.putSharedPreferencesString("syncPurpose" + selectedProfile, old);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
        dlg.show();
        App.fixDlgStyle(dlg);
    }

    /**
     * Removes a profile by moving every later profile down one slot and then deleting the keys of
     * the freed last slot. cloudCount must already be the reduced count, which is also the index
     * of the old last profile, as onDelete arranges.
     */
    public static void deleteCloudProfile(int cloudCount, int profile){

        // The provider is read before the shift below overwrites this slot. Provider type 2
        // triggers auth.OneDrive_Logout.
        int cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);
        if (cloudProvider == 2) {
            auth.OneDrive_Logout();
        }

        // Each stored key of profile i+1 is copied into slot i. For example, with three profiles
        // where profile 0 is deleted, cloudCount is 2, so slot 1 is copied to 0, slot 2 to 1, and
        // slot 2 is removed afterwards. A key added to profiles must be added here and in the
        // removals below.
        for (int i = profile; i < cloudCount; i++) {
            int next = i + 1;
            FileTransferActivity.putSharedPreferencesString("profilename" + i,
                    FileTransferActivity.getSharedPreferencesString("profilename" + next));
            FileTransferActivity.putSharedPreferencesInt("cloudProvider" + i,
                    FileTransferActivity.getSharedPreferencesInt("cloudProvider" + next));

            FileTransferActivity.putSharedPreferencesString("username" + i,
                    FileTransferActivity.getSharedPreferencesString("username" + next));
            FileTransferActivity.putSharedPreferencesString("password" + i,
                    FileTransferActivity.getSharedPreferencesString("password" + next));

            FileTransferActivity.putSharedPreferencesString("username_v" + i,
                    FileTransferActivity.getSharedPreferencesString("username_v" + next));
            FileTransferActivity.putSharedPreferencesString("password_v" + i,
                    FileTransferActivity.getSharedPreferencesString("password_v" + next));

            FileTransferActivity.putSharedPreferencesString("sftphost" + i,
                    FileTransferActivity.getSharedPreferencesString("sftphost" + next));
            FileTransferActivity.putSharedPreferencesString("sftppath" + i,
                    FileTransferActivity.getSharedPreferencesString("sftppath" + next));
            FileTransferActivity.putSharedPreferencesInt("sftpport" + i,
                    FileTransferActivity.getSharedPreferencesInt("sftpport" + next));

            FileTransferActivity.putSharedPreferencesString("accessToken" + i,
                    FileTransferActivity.getSharedPreferencesString("accessToken" + next));
            FileTransferActivity.putSharedPreferencesString("refreshToken" + i,
                    FileTransferActivity.getSharedPreferencesString("refreshToken" + next));

            FileTransferActivity.putSharedPreferencesString("userID" + i,
                    FileTransferActivity.getSharedPreferencesString("userID" + next));
            FileTransferActivity.putSharedPreferencesString("encpw" + i,
                    FileTransferActivity.getSharedPreferencesString("encpw" + next));
            FileTransferActivity.putSharedPreferencesString("folder" + i,
                    FileTransferActivity.getSharedPreferencesString("folder" + next));
            FileTransferActivity.putSharedPreferencesInt("authDataOK" + i,
                    FileTransferActivity.getSharedPreferencesInt("authDataOK" + next));
            FileTransferActivity.putSharedPreferencesLong("quota" + i,
                    FileTransferActivity.getSharedPreferencesLong("quota" + next));
            FileTransferActivity.putSharedPreferencesLong("avail" + i,
                    FileTransferActivity.getSharedPreferencesLong("avail" + next));
            FileTransferActivity.putSharedPreferencesLong("q_now" + i,
                    FileTransferActivity.getSharedPreferencesLong("q_now" + next));
            FileTransferActivity.putSharedPreferencesString("syncPurpose" + i,
                    FileTransferActivity.getSharedPreferencesString("syncPurpose" + next));
            FileTransferActivity.putSharedPreferencesString("sharePurpose" + i,
                    FileTransferActivity.getSharedPreferencesString("sharePurpose" + next));
            FileTransferActivity.putSharedPreferences("cdent" + i,
                    FileTransferActivity.getSharedPreferences("cdent" + next));
            FileTransferActivity.putSharedPreferences("bucketID" + i,
                    FileTransferActivity.getSharedPreferences("bucketID" + next));
            FileTransferActivity.putSharedPreferencesLong("appExpirationDate" + i,
                    FileTransferActivity.getSharedPreferencesLong("appExpirationDate" + next));
        }

        // The role indices are read fresh from preferences because this method is static and also
        // called without an activity.
        int transferProfile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
        int privateProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
        int corporateProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        int sharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");

        // When the deleted profile was both the transfer profile and the last one, transfer falls
        // back to the new last slot. For example, deleting profile 2 of three gives cloudCount 2,
        // so transfer becomes 1. Deleting the only profile gives -1. A transfer index pointing at
        // a middle slot keeps its value and now refers to the profile that slid into it.
        if(profile ==  transferProfile && profile == cloudCount){
            transferProfile = cloudCount - 1;
            FileTransferActivity.putSharedPreferencesInt("cloudProfile", transferProfile);
        }

        // Private, corporate and shared roles lose their profile when it is deleted. They are
        // cleared to -1 rather than reassigned.
        if (profile == privateProfile) {
            FileTransferActivity.putSharedPreferencesInt("privateProfile", -1);
            privateProfile = -1;
        }
        if (profile == corporateProfile) {
            FileTransferActivity.putSharedPreferencesInt("corporateProfile", -1);
            corporateProfile = -1;
        }
        if (profile == sharedProfile) {
            FileTransferActivity.putSharedPreferencesInt("sharedProfile", -1);
            sharedProfile = -1;
        }

        // Roles pointing past the deleted slot are moved down by one to follow the shift. For
        // example, private at 3 with profile 1 deleted becomes 2.
        if (transferProfile > profile) {
            FileTransferActivity.putSharedPreferencesInt("cloudProfile", transferProfile - 1);
        }
        if (privateProfile > profile) {
            FileTransferActivity.putSharedPreferencesInt("privateProfile", privateProfile - 1);
        }
        if (corporateProfile > profile) {
            FileTransferActivity.putSharedPreferencesInt("corporateProfile", corporateProfile - 1);
        }

        if (sharedProfile > profile) {
            FileTransferActivity.putSharedPreferencesInt("sharedProfile", sharedProfile - 1);
        }

        // Slot cloudCount held the last profile before the shift and is now a duplicate, so all of
        // its keys are removed.
        FileTransferActivity.removeSharedPreferences("profilename" + cloudCount);
        FileTransferActivity.removeSharedPreferences("cloudProvider" + cloudCount);

        FileTransferActivity.removeSharedPreferences("username" + cloudCount);
        FileTransferActivity.removeSharedPreferences("password" + cloudCount);

        FileTransferActivity.removeSharedPreferences("username_v" + cloudCount);
        FileTransferActivity.removeSharedPreferences("password_v" + cloudCount);

        FileTransferActivity.removeSharedPreferences("sftphost" + cloudCount);
        FileTransferActivity.removeSharedPreferences("sftpport" + cloudCount);
        FileTransferActivity.removeSharedPreferences("sftppath" + cloudCount);

        FileTransferActivity.removeSharedPreferences("accessToken" + cloudCount);
        FileTransferActivity.removeSharedPreferences("refreshToken" + cloudCount);

        FileTransferActivity.removeSharedPreferences("userID" + cloudCount);
        FileTransferActivity.removeSharedPreferences("encpw" + cloudCount);
        FileTransferActivity.removeSharedPreferences("folder" + cloudCount);
        FileTransferActivity.removeSharedPreferences("authDataOK" + cloudCount);
        FileTransferActivity.removeSharedPreferences("quota" + cloudCount);
        FileTransferActivity.removeSharedPreferences("avail" + cloudCount);
        FileTransferActivity.removeSharedPreferences("q_now" + cloudCount);
        FileTransferActivity.removeSharedPreferences("syncPurpose" + cloudCount);
        FileTransferActivity.removeSharedPreferences("sharePurpose" + cloudCount);
        FileTransferActivity.removeSharedPreferences("cdent" + cloudCount);
        FileTransferActivity.removeSharedPreferences("bucketID" + cloudCount);
        FileTransferActivity.removeSharedPreferences("appExpirationDate" + cloudCount);

        // Resets FileTransfer's static quota values when they belong to the deleted profile, so
        // stale numbers from that profile are dropped.
        if (FileTransfer.mQuotaProfile == profile) {
            FileTransfer.mQuotaReceived = false;
            FileTransfer.mQuota = 0.0;
            FileTransfer.mAvailable = 0.0;
        }
    }

    /**
     * Called from the long-press menu to delete one profile.
     */
    public void onDelete(int profile){

        // The count is lowered and saved first because deleteCloudProfile expects the reduced
        // count as the index of the last slot.
        mCloudCount--;
        FileTransferActivity.putSharedPreferencesInt("cloudCount", mCloudCount);

        deleteCloudProfile(mCloudCount, profile);

        // deleteCloudProfile writes only to preferences, so the cached role indices are reloaded
        // before the list is redrawn.
        mTransferProfile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
        mPrivateProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
        mCorporateProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        mSharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");

        ListView list = findViewById(R.id.list);
        CloudsAdapter adapter = (CloudsAdapter)list.getAdapter();
        adapter.notifyDataSetChanged();

    }

    /**
     * position is an index into FileTransferActivity.CloudTypeChoices. The new profile takes the
     * next free index, gets a role, default name, folder and purpose, and then opens in
     * CloudSettingsActivity for setup.
     */
    public void onNew(int position){

        // Profiles are appended, so the new index is the current count. For example, with two
        // stored profiles the new one is 2.
        int cloudProfile = mCloudCount;
        String cloudName;
        String folder;
        String syncPurpose;

        // The new profile becomes private while private is free, unless the screen was opened for
        // corporate and corporate is still free. For example, purpose Corporate with neither role
        // set gives a corporate profile, and purpose Transfer with private already set also gives
        // a corporate profile.
        if (mPrivateProfile < 0 && (mPurpose != CloudSettingsActivity.Purpose.Corporate || mCorporateProfile >= 0)) {
            mPrivateProfile = cloudProfile;
            FileTransferActivity.putSharedPreferencesInt("privateProfile", cloudProfile);
            cloudName = getString(R.string.privateCloud);
            // The folder lives under the app's files directory, in a "public" subfolder, followed
            // by the role's folder name.
            folder = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator + PRIVATE_FOLDER;
            File dir = new File(folder);
            // mkdir's return value is ignored, so a folder that already exists is simply reused.
            dir.mkdir();
            syncPurpose = "priv";
        } else {
            mCorporateProfile = cloudProfile;
            FileTransferActivity.putSharedPreferencesInt("corporateProfile", cloudProfile);
            cloudName = getString(R.string.corporateCloud);
            folder = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator + CORPORATE_FOLDER;
            File dir = new File(folder);
            dir.mkdir();
            syncPurpose = "corp";
        }
        // The new profile also becomes the transfer target while transfer uses built-in storage,
        // unless the provider type is 4.
        if (mTransferProfile < 0
                && FileTransferActivity.CloudTypeChoices[position] != 4)
        {
            mTransferProfile = cloudProfile;
            FileTransferActivity.putSharedPreferencesInt("cloudProfile", cloudProfile);
        }

        // Writes the default name, provider type, sync purpose, folder and authDataOK 0. A value
        // of 0 keeps the clear option out of the long-press menu.
        FileTransferActivity.putSharedPreferencesString("profilename" + cloudProfile, cloudName);
        FileTransferActivity.putSharedPreferencesInt("cloudProvider" + cloudProfile, FileTransferActivity.CloudTypeChoices[position]);
        FileTransferActivity.putSharedPreferencesString("syncPurpose" + cloudProfile, syncPurpose);
        FileTransferActivity.putSharedPreferencesString("folder" + cloudProfile, folder);
        FileTransferActivity.putSharedPreferencesInt("authDataOK" + cloudProfile, 0);
        // The count is raised only after the new slot's keys are written, then saved for the next
        // screen.
        mCloudCount++;
        FileTransferActivity.putSharedPreferencesInt("cloudCount", mCloudCount);

        ListView list = findViewById(R.id.list);
        CloudsAdapter adapter = (CloudsAdapter)list.getAdapter();
        adapter.notifyDataSetChanged();

        // Request 1903 makes onActivityResult reload the transfer index and redraw the list when
        // settings return.
        Intent intent = new Intent(CloudPickerActivity.this, CloudSettingsActivity.class);
        intent.putExtra("selectedProfile", cloudProfile);
        startActivityForResult(intent, 1903);
    }

    /**
     * Row positions are worked out here separately from the adapter. firstProviderRow is one
     * past the adapter's "add cloud" header. Example: private set,
     * corporate not: the corporate header is at 4, the add header at 5, and provider rows start at
     * 6 = 2 + 3 + 1.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {

        int cloudProfile = -1;
        int privRow = -1;
        int corpRow = -1;
        // These flags mirror the adapter's layout rules: each assigned role adds one row under its
        // header.
        boolean baseOnPriv = (mPrivateProfile >= 0);
        boolean baseOnCorp = (mCorporateProfile >= 0);

        if(baseOnPriv) {
            privRow = 3;
        }
        if(baseOnCorp) {
            // The corporate row sits two rows below the private header when a private row exists,
            // otherwise one. This gives 5 or 4.
            corpRow = (baseOnPriv ? 2 : 1) + 3;
        }

        // With neither role set this is 1 + 3 + 1 = 5, which matches the adapter's add header at
        // 4.
        int firstProviderRow = (baseOnPriv ? 2 : 1) + 3
                + (baseOnCorp ? 2 : 1);

        // Row 1 opens a menu choosing what the transfer role uses: built-in storage, or the
        // existing private and corporate profiles, or new provider types when neither role is set.
        if(position == 1) {
            IconContextMenu icm = new IconContextMenu(this);
            icm.addItem(R.string.g2cStorage, R.drawable.cloud_g2c, 647903, false);
            if(mPrivateProfile < 0 && mCorporateProfile < 0) {
                for (int i = 0; i < FileTransferActivity.CloudTypeChoices.length; i++)
                {
                    // Provider type 4 is left out, but ids still use the array index i, so onNew
                    // receives the right CloudTypeChoices index even after a skipped entry.
                    if(FileTransferActivity.CloudTypeChoices[i] != 4) {
                        icm.addItem(FileTransferActivity.getCloudProviderName(this,
                                        FileTransferActivity.CloudTypeChoices[i]),
                                FileTransferActivity.getCloudProviderImage(
                                        FileTransferActivity.CloudTypeChoices[i]),
                                647906 + i);
                    }
                }
            } else {
                // Existing profiles of provider type 4 are not offered as transfer targets.
                if(mPrivateProfile >= 0) {
                    int cloudType = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mPrivateProfile);
                    if(cloudType != 4) {
                        icm.addItem(FileTransferActivity.getSharedPreferencesString("profilename" + mPrivateProfile),
                                FileTransferActivity.getCloudProviderImage(cloudType), 647904);
                    }
                }
                if(mCorporateProfile >= 0) {
                    int cloudType = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mCorporateProfile);
                    if(cloudType != 4) {
                        icm.addItem(FileTransferActivity.getSharedPreferencesString("profilename" + mCorporateProfile),
                                FileTransferActivity.getCloudProviderImage(cloudType),
                                647905);
                    }
                }
            }
            icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                @Override
                public void onClick(int menuId) {
                    // Ids from 647906 up are new-provider choices, and the offset is the
                    // CloudTypeChoices index. The other ids reassign transfer, with 647903 meaning
                    // built-in storage.
                    if(menuId >= 647906) {
                        onNew(menuId - 647906);
                    } else {
                        if (menuId == 647903) {
                            mTransferProfile = -1;
                        } else if (menuId == 647904) {
                            mTransferProfile = mPrivateProfile;
                        } else if (menuId == 647905) {
                            mTransferProfile = mCorporateProfile;
                        }
                        // The transfer choice is saved and the list redrawn so row 1 shows the new
                        // target.
                        FileTransferActivity.putSharedPreferencesInt("cloudProfile", mTransferProfile);
                        ListView list = findViewById(R.id.list);
                        CloudsAdapter adapter = (CloudsAdapter) list.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // The menu is created with an empty title.
            Dialog dlg = icm.createMenu("", 0);

            dlg.show();
            App.fixDlgStyle(dlg);
        } else if (position == privRow || position == corpRow){

            if (position == privRow) {
                cloudProfile = mPrivateProfile;
            } else {
                cloudProfile = mCorporateProfile;
            }

            // This menu lists every provider type, including type 4, plus built-in storage. Only
            // the provider choices have an action.
            if(cloudProfile < 0) {

                IconContextMenu icm = new IconContextMenu(this);
                icm.addItem(R.string.g2cStorage, R.drawable.cloud_g2c, 647903, false);
                for (int i = 0; i < FileTransferActivity.CloudTypeChoices.length; i++)
                {
                    icm.addItem(FileTransferActivity.getCloudProviderName(this,
                            FileTransferActivity.CloudTypeChoices[i]),
                            FileTransferActivity.getCloudProviderImage(FileTransferActivity.CloudTypeChoices[i]),
                            647906 + i);
                }

                icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                    @Override
                    public void onClick(int menuId) {
                        if(menuId >= 647906) {
                            onNew(menuId - 647906);
                        }
                    }
                });

                Dialog dlg = icm.createMenu("", 0);

                dlg.show();
                App.fixDlgStyle(dlg);

            } else {
                // Edits the existing profile with request 1903 so the list refreshes on return.
                Intent intent = new Intent(CloudPickerActivity.this, CloudSettingsActivity.class);
                intent.putExtra("selectedProfile", cloudProfile);
                startActivityForResult(intent, 1903);
            }

        } else if (position >= firstProviderRow) {
            // The offset from the first provider row is the CloudTypeChoices index. For example,
            // with neither role set, position 5 creates a profile of choice 0.
            onNew(position - firstProviderRow);
        }
    }

    /**
     * A view-only adapter without backing items. Its rows are derived from the role fields and
     * CloudTypeChoices.
     */
    class CloudsAdapter extends ArrayAdapter<String> {

        public CloudsAdapter(Context context, int rid) {
            super(context, rid);
        }

        /**
         * Returns 0 for headers, 1 for profile rows above the add header and 2 for provider rows.
         * The header indices are also refreshed as a side effect.
         */
        public int getItemViewType(int position) {

            mTransHeadIndex = 0;
            mPrivHeadIndex = 2;
            mCorpHeadIndex = 4;
            mAddHeadIndex = 6;

            // The corporate header moves down one row when a private row exists. For example,
            // private set gives corporate header 4, and add header 5 when corporate is unset.
            mCorpHeadIndex = mPrivHeadIndex + 1
                    + (mPrivateProfile >= 0 ? 1 : 0);

            mAddHeadIndex = mCorpHeadIndex + 1
                    + (mCorporateProfile >= 0 ? 1 : 0);

            if(position == mTransHeadIndex || position == mPrivHeadIndex ||
                    position == mCorpHeadIndex || position == mAddHeadIndex) {
                return 0;
            } else {
                if(position < mAddHeadIndex) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }

        /**
         * The count must match the positions that bindView and onListItemClick expect.
         */
        public int getCount() {
            // with both private and corporate clouds set up, the "add cloud" section is hidden
            if(mPrivateProfile >= 0 && mCorporateProfile >= 0) {
                return 6;
            } else if(mPrivateProfile >= 0 && mCorporateProfile >= 0) {
                return 7 + FileTransferActivity.CloudTypeChoices.length;
            } else {
                // With neither role set this is 5 plus the number of provider choices. For
                // example, with 4 choices there are 9 rows, and rows 5 to 8 are providers.
                return 1 + 1 + 1
                        + (mPrivateProfile >= 0 ? 1 : 0)
                        + 1
                        + (mCorporateProfile >= 0 ? 1 : 0)
                        + 1 + FileTransferActivity.CloudTypeChoices.length;

            }

        }
        /**
         * Inflates the header layout for type 0 and the cloud row layout otherwise. A recycled
         * view is reused as is, since ListView only recycles within the same view type.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                int viewType = getItemViewType(position);
                LayoutInflater inflater = getLayoutInflater();
                if (viewType == 0)
                    row = inflater.inflate(R.layout.dashboard_header, parent, false);
                else
                    row = inflater.inflate(R.layout.clouds_row, parent, false);
            }
            // Binding always runs, so recycled rows are fully refreshed with the data for their
            // new position.
            bindView(position, row);
            return(row);
        }

        /**
         * Fills one row by position. It resets the header indices first so every branch below
         * compares against the current roles.
         */
        private void bindView(int position, View row) {
            ImageView image = row.findViewById(R.id.image);
            TextView name = row.findViewById(R.id.name);
            ImageView priv = row.findViewById(R.id.privIndicator);
            ImageView corp = row.findViewById(R.id.corpIndicator);
            ImageView f2c = row.findViewById(R.id.transIndicator);
            mTransHeadIndex = 0;
            mPrivHeadIndex = 2;
            mCorpHeadIndex = 4;
            mAddHeadIndex = 6;

            mCorpHeadIndex = mPrivHeadIndex + 1
                    + (mPrivateProfile >= 0 ? 1 : 0);

            mAddHeadIndex = mCorpHeadIndex + 1
                    + (mCorporateProfile >= 0 ? 1 : 0);

            int cloudProfile = -1;
            int cloudProvider = -1;

            // Header rows set only their title text.
            if (position == mTransHeadIndex) {
                name.setText(getString(R.string.fileTransfer));
            } else if (position == mPrivHeadIndex) {
                name.setText(getString(R.string.privateCloud));
            } else if (position == mCorpHeadIndex) {
                name.setText(getString(R.string.corporateCloud));
            } else if (position == mAddHeadIndex) {
                name.setText(getString(R.string.addCloud));
            } else if (position > mAddHeadIndex) {
                name.setText(FileTransferActivity.getCloudProviderName(CloudPickerActivity.this,
                        FileTransferActivity.CloudTypeChoices[position - mAddHeadIndex - 1]));
                image.setImageResource(FileTransferActivity.getCloudProviderImage(
                        FileTransferActivity.CloudTypeChoices[position - mAddHeadIndex - 1]));
                priv.setVisibility(View.GONE);
                corp.setVisibility(View.GONE);
                f2c.setVisibility(View.GONE);
            } else {

                // Row 1 is transfer and row 3 is private. Any later profile row is corporate,
                // which also covers row 4 when no private row exists.
                if (position == 1) {
                    cloudProfile = mTransferProfile;
                } else if(position == 3) {
                    cloudProfile = mPrivateProfile;
                } else if (position > 3) {
                    cloudProfile = mCorporateProfile;
                }

                // The provider stays -1 for built-in storage, and that value is passed to
                // getCloudProviderImage unchanged.
                if (cloudProfile >= 0) {
                    cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + cloudProfile);
                }

                if (cloudProfile < 0) {
                    name.setText(getString(R.string.g2cStorage));
                } else {
                    name.setText(FileTransferActivity.getSharedPreferencesString("profilename" + cloudProfile));
                }

                image.setImageResource(FileTransferActivity.getCloudProviderImage(cloudProvider));

                // Exactly one role indicator is shown on each profile row, chosen by the same
                // position rules as above.
                if (position == 1) {
                    f2c.setVisibility(View.VISIBLE);
                } else {
                    f2c.setVisibility(View.GONE);
                }

                if (position == 3) {
                    priv.setVisibility(View.VISIBLE);
                } else {
                    priv.setVisibility(View.GONE);
                }

                if (position > 3) {
                    corp.setVisibility(View.VISIBLE);
                } else {
                    corp.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Matches the three values returned by getItemViewType, so ListView keeps a separate
         * recycle pool for each.
         */
        public int getViewTypeCount() {
            return(3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            // Settings screens may change the transfer target, so its index is reloaded and the
            // list redrawn. The other role indices are not reloaded here.
            case 1903:
                mTransferProfile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
                ListView list = findViewById(R.id.list);
                CloudsAdapter adapter = (CloudsAdapter)list.getAdapter();
                adapter.notifyDataSetChanged();
                break;
            // Contact selections for request 1910 need no handling here.
            case 1910:
                break;
            case 1911:
                // Cancelled results return at once. Other codes except RESULT_OK just leave the
                // switch.
                if(resultCode == Activity.RESULT_CANCELED){
                    return;
                } else if(resultCode == Activity.RESULT_OK){
                    // Only the first returned entry is used, and it must be exactly 32 characters
                    // long, otherwise nothing happens.
                    String[] result = data.getStringArrayExtra("contact_data");
                    String usermail = result.length > 0 ? result[0] : null;
                    if(usermail == null || usermail.length() != 32){
                        break;
                    }
                    // Looks up the contact with flag 1. The returned contact is not used.
                    XMPPTransfer.getXMPPContactFromDB(usermail, 1);
                }
                break;
            case 1912:
                if(resultCode == Activity.RESULT_CANCELED){
                    return;
                } else if(resultCode == Activity.RESULT_OK){
                    String[] result = data.getStringArrayExtra("contact_data");
                    String usermail = result.length > 0 ? result[0] : null;
                    if(usermail == null || usermail.length() != 32){
                        break;
                    }
                    XMPPTransfer.XMPPContact contact = XMPPTransfer.getXMPPContactFromDB(usermail, 1);
                    // Sends a share-cloud message to the chosen contact with the literal arguments
                    // shown. The contact's shared-cloud state is set to 4 only when sending
                    // succeeds.
                    boolean ok = XMPPTransfer.sendShareCloudMsgToContact(contact, -1, "", 3,
                            null, null, 0L);
                    if(ok) {
                        XMPPTransfer.updateSharedCloudContact(contact.userid, 4);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled. Any other item returns false so default handling can
        // continue.
        switch (item.getItemId()) {
            case android.R.id.home: {
                // action bar up button clicked; close this screen
                finish();
                return true;
            }
        }
        return false;
    }

}
