/*
 * Robolectric tests of the cloud picker screen and the screens it opens, driven only through
 * preferences, list rows and dialogs. Helpers seed profiles by writing the same per-index keys the
 * app reads, launch the picker as the launcher does, read row texts and menu titles, and check
 * which screen was started with which "selectedProfile". The tests expect this row order: the
 * transfer header and its target, the private header and profile, the corporate header and
 * profile, then an "Add cloud" header with one row per provider code 0 to 4, and the add rows go
 * away once both the private and corporate slots are filled.
 */
package com.misatix.android.get2cloudsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudPickerTest {

    /**
     * Row texts expected for provider codes 0 to 4, in the order of CloudTypeChoices.
     */
    static final List<String> PROVIDERS = Arrays.asList("Dropbox", "Google Drive", "OneDrive", "SFTP", "WebDAV");

    // Starts the manifest's launcher activity as the launcher does, with data "priv", "corp" or none.
    static CloudPickerActivity launch(String data) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        // The launcher class is found through the manifest rather than named here, and must be
        // CloudPickerActivity or a subclass, else asSubclass throws ClassCastException.
        Class<? extends CloudPickerActivity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(CloudPickerActivity.class);
        // setup runs create, start, postCreate, resume and visible, so the picker has built its
        // list and done its resume work before the test looks.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    // The text of each list row, as the list builds them.
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh by the adapter with no recycled view, and its R.id.name
            // TextView holds the text shown.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            rows.add(name.getText().toString());
        }
        return rows;
    }

    /**
     * Sets cloudCount to profile + 1, so profiles must be written in rising index order for the
     * count to cover all of them.
     */
    static void profile(int profile, String name, int provider) {
        FileTransferActivity.putSharedPreferencesString("profilename" + profile, name);
        FileTransferActivity.putSharedPreferencesInt("cloudProvider" + profile, provider);
        FileTransferActivity.putSharedPreferencesInt("cloudCount", profile + 1);
    }

    /**
     * -1 in a slot means no profile is chosen for it; for the transfer slot it means the device's
     * own storage, shown as "Storage on this device".
     */
    static void setIndexes(int transfer, int priv, int corp) {
        FileTransferActivity.putSharedPreferencesInt("cloudProfile", transfer);
        FileTransferActivity.putSharedPreferencesInt("privateProfile", priv);
        FileTransferActivity.putSharedPreferencesInt("corporateProfile", corp);
    }

    static void click(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(null, position, 0);
    }

    static void longPress(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // Calls the picker's long-click listener directly with a null view and id 0; only the
        // position picks the row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    // The titles of the menu that is showing.
    static List<String> menu() {
        // The latest dialog must be an AlertDialog with a list, such as one built by
        // IconContextMenu.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add((String) items.getAdapter().getItem(i));
        }
        return titles;
    }

    static void tap(String title) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, menu().indexOf(title), 0);
        // Runs the work the click posted, such as closing the menu or opening a follow-up dialog,
        // before the test checks.
        ShadowLooper.idleMainLooper();
    }

    static int pref(String key) {
        return FileTransferActivity.getSharedPreferencesInt(key);
    }

    static Intent nextStarted(Activity activity, Class<?> screen, int profile) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The default of -2 makes a missing extra fail the check even when the expected profile is
        // -1.
        assertEquals(profile, intent.getIntExtra("selectedProfile", -2));
        return intent;
    }

    @Test
    public void launcherShowsHeadersWhenNothingIsSetUp() throws Exception {
        // With no profiles each slot shows only its header, and the transfer slot shows the device
        // storage row.
        List<String> expected = new ArrayList<>(Arrays.asList("File transfer", "Storage on this device",
                "Private cloud", "Corporate cloud", "Add cloud"));
        expected.addAll(PROVIDERS);
        assertEquals(expected, rows(launch(null)));
    }

    @Test
    public void rowsFollowTheProfiles() throws Exception {
        profile(0, "Mine", 0);
        setIndexes(0, 0, -1);
        // Profile 0 fills both the transfer and private slots, so "Mine" appears twice; the
        // corporate slot is empty, so the add rows stay.
        List<String> expected = new ArrayList<>(Arrays.asList("File transfer", "Mine", "Private cloud", "Mine",
                "Corporate cloud", "Add cloud"));
        expected.addAll(PROVIDERS);
        assertEquals(expected, rows(launch(null)));

        profile(1, "Work", 3);
        setIndexes(1, 0, 1);
        // With private and corporate both filled the list ends after "Work", with no add header or
        // provider rows.
        assertEquals(Arrays.asList("File transfer", "Work", "Private cloud", "Mine", "Corporate cloud", "Work"),
                rows(launch(null)));
    }

    @Test
    public void negativeCloudCountIsReset() throws Exception {
        // The picker is expected to rewrite a negative count to 0 when it starts.
        FileTransferActivity.putSharedPreferencesInt("cloudCount", -3);
        launch(null);
        assertEquals(0, pref("cloudCount"));
    }

    @Test
    public void transferRowMenuChoosesTarget() throws Exception {
        profile(0, "Mine", 0);
        profile(1, "Work", 3);
        setIndexes(-1, 0, 1);
        CloudPickerActivity activity = launch(null);
        // Row 1 is the transfer target; its menu offers device storage first, then each profile by
        // name in index order.
        click(activity, 1);
        assertEquals(Arrays.asList("Storage on this device", "Mine", "Work"), menu());
        tap("Work");
        assertEquals(1, pref("cloudProfile"));
        assertEquals("Work", rows(activity).get(1));
        click(activity, 1);
        tap("Storage on this device");
        assertEquals(-1, pref("cloudProfile"));
    }

    @Test
    public void providerRowAddsCloud() throws Exception {
        File files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "public");
        // opened for corporate: the corporate slot; type 4 never becomes the transfer target
        CloudPickerActivity activity = launch("corp");
        // With only headers shown the add rows start at position 5, so 5 + 4 is the row for
        // provider code 4.
        click(activity, 5 + 4);
        assertEquals(0, pref("corporateProfile"));
        assertEquals(-1, pref("privateProfile"));
        assertEquals(-1, pref("cloudProfile"));
        assertEquals(4, pref("cloudProvider0"));
        assertEquals("corp", FileTransferActivity.getSharedPreferencesString("syncPurpose0"));
        assertTrue(new File(files, CloudPickerActivity.CORPORATE_FOLDER).isDirectory());
        nextStarted(activity, CloudSettingsActivity.class, 0);

        // the private slot comes next, and becomes the transfer target
        activity = launch(null);
        // The corporate profile now adds a row after its header, moving the add header to 5, so 6
        // + 2 is the row for provider code 2.
        click(activity, 6 + 2);
        assertEquals(1, pref("privateProfile"));
        assertEquals(1, pref("cloudProfile"));
        assertEquals(2, pref("cloudCount"));
        // A new profile takes its slot's header as its name, which is why the rows below read
        // "Private cloud" and "Corporate cloud".
        assertEquals("Private cloud", FileTransferActivity.getSharedPreferencesString("profilename1"));
        assertTrue(new File(files, CloudPickerActivity.PRIVATE_FOLDER).isDirectory());
        assertEquals(Arrays.asList("File transfer", "Private cloud", "Private cloud", "Private cloud",
                "Corporate cloud", "Corporate cloud"), rows(activity));
        nextStarted(activity, CloudSettingsActivity.class, 1);
    }

    @Test
    public void settingsSaveAndSignIn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudSettingsActivity.class)
                .putExtra("selectedProfile", 0);
        CloudSettingsActivity settings = Robolectric.buildActivity(CloudSettingsActivity.class, intent).setup().get();
        EditText name = settings.findViewById(R.id.profileName);
        EditText password = settings.findViewById(R.id.password);
        // The password stays empty, so the first OK fails the fill check and stores no sign-in
        // state.
        name.setText("Home");
        ((EditText) settings.findViewById(R.id.userName)).setText("me");
        settings.findViewById(R.id.ok).performClick();
        assertNotNull(password.getError());
        assertFalse(settings.isFinishing());
        assertEquals(-1, pref("authDataOK0"));

        password.setText("secret");
        settings.findViewById(R.id.ok).performClick();
        assertEquals("Home", FileTransferActivity.getSharedPreferencesString("profilename0"));
        assertEquals("secret", FileTransferActivity.getSharedPreferencesString("password0"));
        // The test stores no cloudProvider0, so signIn is called here with provider -1.
        assertEquals(1, pref("authDataOK0"));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void editAndRowTapOpenSettings() throws Exception {
        profile(0, "Mine", 0);
        profile(1, "Work", 3);
        setIndexes(0, 0, 1);
        CloudPickerActivity activity = launch(null);
        rows(activity);
        // Tapping a profile row, here the private one at 3 and the corporate one at 5, opens its
        // settings, and the long-press menu's Edit does the same.
        click(activity, 3);
        nextStarted(activity, CloudSettingsActivity.class, 0);
        click(activity, 5);
        nextStarted(activity, CloudSettingsActivity.class, 1);
        longPress(activity, 5);
        tap("Edit");
        nextStarted(activity, CloudSettingsActivity.class, 1);
    }

    @Test
    public void deleteShiftsSlotsAndFixesIndexes() throws Exception {
        profile(0, "A", 0);
        profile(1, "B", 1);
        profile(2, "C", 3);
        FileTransferActivity.putSharedPreferencesString("username2", "c-user");
        // Transfer is B, private C and corporate A, so the long press at 5 hits the corporate row,
        // whose profile is A in slot 0.
        setIndexes(1, 2, 0);
        CloudPickerActivity activity = launch(null);
        rows(activity);
        longPress(activity, 5);
        tap("Delete");
        // Deleting slot 0 moves B and C down one place, so the indexes that pointed above 0 drop
        // by one and the corporate index, which pointed at the deleted slot, becomes -1.
        assertEquals(2, pref("cloudCount"));
        assertEquals(Arrays.asList(0, 1, -1), Arrays.asList(pref("cloudProfile"), pref("privateProfile"),
                pref("corporateProfile")));
        assertEquals("C", FileTransferActivity.getSharedPreferencesString("profilename1"));
        assertEquals("c-user", FileTransferActivity.getSharedPreferencesString("username1"));
        assertEquals(3, pref("cloudProvider1"));
        // After the shift the old last slot's keys are removed rather than left behind as copies.
        assertNull(FileTransferActivity.getSharedPreferences("profilename2"));
        assertNull(FileTransferActivity.getSharedPreferences("username2"));
        assertEquals(Arrays.asList("File transfer", "B", "Private cloud", "C", "Corporate cloud", "Add cloud"),
                rows(activity).subList(0, 6));

        // the transfer profile in the old last slot moves to the new last one; its quota is dropped
        FileTransfer.mQuotaProfile = 1;
        FileTransfer.mQuotaReceived = true;
        FileTransferActivity.putSharedPreferencesInt("cloudProfile", 1);
        FileTransferActivity.putSharedPreferencesInt("cloudCount", 1);
        // Called with 1 and 1 while cloudCount is 1 and the quota cache belongs to profile 1; the
        // expected result is cloudProfile 0, privateProfile -1 and mQuotaReceived false.
        CloudPickerActivity.deleteCloudProfile(1, 1);
        assertEquals(0, pref("cloudProfile"));
        assertEquals(-1, pref("privateProfile"));
        assertFalse(FileTransfer.mQuotaReceived);
    }

    @Test
    public void clearAsksEmptiesFolderAndRestoresPurpose() throws Exception {
        File files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "public");
        File priv = new File(files, CloudPickerActivity.PRIVATE_FOLDER + "/a.txt");
        File corp = new File(files, CloudPickerActivity.CORPORATE_FOLDER + "/sub/b.txt");
        assertTrue(priv.getParentFile().mkdirs() && corp.getParentFile().mkdirs());
        assertTrue(priv.createNewFile() && corp.createNewFile());
        profile(0, "Mine", 0);
        profile(1, "Work", 3);
        setIndexes(1, 0, 1);
        // Profile 0 has not signed in and profile 1 has, so only profile 1 is expected to offer
        // Clear cloud.
        FileTransferActivity.putSharedPreferencesInt("authDataOK0", 0);
        FileTransferActivity.putSharedPreferencesInt("authDataOK1", 1);
        FileTransferActivity.putSharedPreferencesString("syncPurpose1", "sync");
        CloudPickerActivity activity = launch(null);
        rows(activity);
        // Neither the private row at 3, whose profile is not signed in, nor the transfer row at 1,
        // whose profile is, offers Clear cloud.
        longPress(activity, 3);
        assertEquals(Arrays.asList("Delete", "Edit"), menu());
        longPress(activity, 1);
        assertEquals(Arrays.asList("Delete", "Edit"), menu());

        longPress(activity, 5);
        // Clear cloud first asks for confirmation, so nothing is deleted until its positive button
        // is pressed.
        tap("Clear cloud");
        assertTrue(corp.exists());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The corporate folder goes with its contents while public stays, the private folder is
        // untouched, and syncPurpose1 ends as it was before the clear.
        assertFalse(corp.getParentFile().exists());
        assertTrue(corp.getParentFile().getParentFile().isDirectory());
        assertTrue(priv.exists());
        assertEquals("sync", FileTransferActivity.getSharedPreferencesString("syncPurpose1"));
    }

    @Test
    public void upButtonClosesScreen() throws Exception {
        CloudPickerActivity activity = launch(null);
        // The home item is the up arrow; the picker is expected to finish on it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeClosesBoundServerOnce() throws Exception {
        // auth's fields are static and are set here by hand; the second socket checks that a later
        // start leaves it open once mServerClosed is true.
        auth.mServerClosed = false;
        // Port 0 binds any free loopback port, so the test needs no fixed port.
        ServerSocket first = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        auth.mServer = first;
        launch(null);
        assertTrue(first.isClosed());
        assertNull(auth.mServer);
        assertTrue(auth.mServerClosed);

        ServerSocket second = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        auth.mServer = second;
        launch(null);
        assertFalse(second.isClosed());
        second.close();
        auth.mServer = null;
    }
}
