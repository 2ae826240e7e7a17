/*
 * Tests the contact-sharing flow against a live local XMPP server: setUp seeds two contacts,
 * stores alice's login as the app's account and logs bob in with a listener that queues every
 * message body he receives. Tests then drive CloudPickerActivity.onActivityResult and check both
 * bob's queue and each contact's state column. Further tests check ContactPickerActivity's result
 * on a row tap and EncPWActivity's password check and storage. Each test gets a fresh bob
 * connection, closed in tearDown.
 */
package com.misatix.android.get2cloudsx;

import static com.misatix.android.get2cloudsx.CloudPickerTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Needs the test XMPP server of prosody.sh, with alice and bob at localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * A 32-character hex userid, in contrast to the "short" userid seeded alongside it.
     */
    static final String BOB = "0123456789abcdef0123456789abcdef";

    XMPPTCPConnection bob;
    /**
     * Filled from Smack's listener thread and drained by the test thread, so it must be a
     * thread-safe blocking queue; poll with a timeout lets a test wait for, or rule out, a
     * message.
     */
    LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        SQLiteDatabase db = XMPPTransfer.getDB();
        // Values go in table column order (userid, jid, state); both contacts start in state 0,
        // which the tests later compare against.
        db.execSQL("INSERT INTO contacts VALUES (?, ?, 0)", new Object[]{BOB, "bob@localhost"});
        db.execSQL("INSERT INTO contacts VALUES (?, ?, 0)", new Object[]{"short", "alice@localhost"});
        db.close();
        // Alice's account is what the app will sign in with, so anything it sends to bob@localhost
        // arrives on the bob connection below.
        FileTransferActivity.putSharedPreferencesString("xmppJid", "alice@localhost");
        FileTransferActivity.putSharedPreferencesString("xmppPW", "alicepw");
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHost("localhost").setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                .setUsernameAndPassword("bob", "bobpw").build());
        // The filter passes only Message stanzas, so the cast is safe; only the body text is kept.
        bob.addAsyncStanzaListener(stanza -> received.add(((Message) stanza).getBody()),
                stanza -> stanza instanceof Message);
        // Bob has to be logged in before a test acts, or messages sent to him would not reach this
        // listener.
        bob.connect().login();
    }

    @After
    public void tearDown() {
        bob.disconnect();
    }

    /**
     * longForQuery reads the first column of the first row; if no contact has this userid it
     * throws rather than returning a default.
     */
    static int state(String userid) {
        SQLiteDatabase db = XMPPTransfer.getDB();
        int state = (int) DatabaseUtils.longForQuery(db, "SELECT state FROM contacts WHERE userid = ?",
                new String[]{userid});
        db.close();
        return state;
    }

    /**
     * Carries only the userid, as the first element of the same array extra that
     * ContactPickerActivity returns.
     */
    static Intent picked(String userid) {
        return new Intent().putExtra("contact_data", new String[]{userid});
    }

    @Test
    public void shareCloudIsSentAndContactMarked() throws Exception {
        launch(null).onActivityResult(1912, Activity.RESULT_OK, picked(BOB));
        // If nothing arrives within 10 seconds, poll returns null and the test fails here.
        JSONObject msg = new JSONObject(received.poll(10, TimeUnit.SECONDS));
        assertEquals(3, msg.getInt("shareCloud"));
        assertEquals(-1, msg.getInt("cloudProvider"));
        assertEquals(4, state(BOB));
    }

    /**
     * Each call varies one condition from the passing case: request code 1911, a cancelled result,
     * the "short" contact, and a wrong stored password.
     */
    @Test
    public void nothingIsSentOrMarkedOtherwise() throws Exception {
        CloudPickerActivity activity = launch(null);
        activity.onActivityResult(1911, Activity.RESULT_OK, picked(BOB));
        activity.onActivityResult(1912, Activity.RESULT_CANCELED, picked(BOB));
        activity.onActivityResult(1912, Activity.RESULT_OK, picked("short"));
        FileTransferActivity.putSharedPreferencesString("xmppPW", "wrong");
        activity.onActivityResult(1912, Activity.RESULT_OK, picked(BOB));
        // A single one-second wait covers all four calls, since any message from them would
        // already be on its way.
        assertEquals(null, received.poll(1, TimeUnit.SECONDS));
        assertEquals(0, state(BOB));
        assertEquals(0, state("short"));
    }

    @Test
    public void contactPickerReturnsTappedContact() {
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.list);
        // Position 1 is the second row, which the assertion below expects to be bob.
        list.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertArrayEquals(new String[]{BOB, "bob@localhost"},
                shadowOf(picker).getResultIntent().getStringArrayExtra("contact_data"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void encPasswordIsStored() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EncPWActivity.class)
                .putExtra("selectedProfile", 2);
        EncPWActivity screen = Robolectric.buildActivity(EncPWActivity.class, intent).setup().get();
        EditText password = screen.findViewById(R.id.password);
        // Clicking OK with the field still empty must set an error and keep the screen open.
        screen.findViewById(R.id.ok).performClick();
        assertNotNull(password.getError());
        assertFalse(screen.isFinishing());
        password.setText("key");
        screen.findViewById(R.id.ok).performClick();
        // The preference key ends in 2, matching the selectedProfile extra passed in.
        assertEquals("key", FileTransferActivity.getSharedPreferencesString("encpw2"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
