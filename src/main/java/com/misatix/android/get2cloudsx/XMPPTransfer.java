/*
 * Keeps the device's contacts in the SQLite database contacts.db and sends a shared cloud's access
 * data to a contact over XMPP. Each database helper opens the database through getDB, which
 * creates the table when it is missing, runs one statement and closes it again.
 * sendShareCloudMsgToContact logs in with the user's own account from the preferences, sends one
 * chat message whose body is a JSON object, and disconnects.
 */
package com.misatix.android.get2cloudsx;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class XMPPTransfer {

    public static class XMPPContact {
        public String userid;
        public String jid;
    }

    // The contacts table: each contact's 32-character userid, JID and shared-cloud state.
    static SQLiteDatabase getDB() {
        // The caller owns the returned database and must close it, as the helpers below and
        // ContactPickerActivity do after their statement.
        SQLiteDatabase db = App.getContext().openOrCreateDatabase("contacts.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (userid TEXT PRIMARY KEY, jid TEXT, state INTEGER)");
        return db;
    }

    // The contact, or null when there is none. The second argument is not used here.
    public static XMPPContact getXMPPContactFromDB(String userid, int unused) {
        SQLiteDatabase db = getDB();
        // The userid is bound as a query argument; moveToFirst is false when no row matches, which
        // leaves contact null.
        Cursor cursor = db.rawQuery("SELECT jid FROM contacts WHERE userid = ?", new String[]{userid});
        XMPPContact contact = null;
        if (cursor.moveToFirst()) {
            contact = new XMPPContact();
            contact.userid = userid;
            contact.jid = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return contact;
    }

    public static void updateSharedCloudContact(String userid, int state) {
        SQLiteDatabase db = getDB();
        // A userid with no row updates nothing and raises no error.
        db.execSQL("UPDATE contacts SET state = ? WHERE userid = ?", new Object[]{state, userid});
        db.close();
    }

    /**
     * Sends the contact a chat message that carries the shared cloud, from the user's own account
     * on the server of its domain. False when it can't be sent.
     */
    public static boolean sendShareCloudMsgToContact(final XMPPContact contact, final int cloudProvider,
            final String folder, final int shareState, final String accessToken, final String refreshToken,
            final long expirationDate) {
        // Android allows no network on the main thread, so a worker sends while the caller waits.
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The JID's domain doubles as the host to connect to, on the standard XMPP client
                // port 5222; a malformed stored JID throws here, which task.get turns into false.
                EntityBareJid me = JidCreate.entityBareFrom(App.XMPPGlobals.getMyXmppJid());
                XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                        .setXmppDomain(me.asDomainBareJid()).setHost(me.getDomain().toString()).setPort(5222)
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                        .setUsernameAndPassword(me.getLocalpart(), App.XMPPGlobals.getMyXmppPW()).build());
                try {
                    connection.connect().login();
                    JSONObject msg = new JSONObject().put("shareCloud", shareState)
                            .put("cloudProvider", cloudProvider).put("folder", folder)
                            .put("accessToken", accessToken).put("refreshToken", refreshToken)
                            .put("expirationDate", expirationDate);
                    // The body is the JSON text, for example
                    // {"shareCloud":1,"cloudProvider":2,"folder":...}, with the tokens and
                    // expiration date in the same object.
                    connection.sendStanza(connection.getStanzaFactory().buildMessageStanza()
                            .to(contact.jid).ofType(Message.Type.chat).setBody(msg.toString()).build());
                    return true;
                } finally {
                    // Runs after success and after any exception, so no connection outlives the
                    // call.
                    connection.disconnect();
                }
            }
        });
        new Thread(task).start();
        try {
            // get blocks the calling thread until the worker ends; an exception from the worker,
            // including a failed connect or login, arrives wrapped and yields false, as does an
            // interrupt.
            return task.get();
        } catch (Exception e) {
            return false;
        }
    }
}
