/*
 * Shows every row of the contacts table as a list of JIDs, sorted by JID, and hands the tapped
 * contact back to the caller. onCreate reads the userid and JID pairs into two parallel lists with
 * one query, and closes the cursor and database before the list is built.
 */
package com.misatix.android.get2cloudsx;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the contacts. A tap returns the contact's userid and JID in "contact_data".
 */
public class ContactPickerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle iCicle) {

        super.onCreate(iCicle);

        setContentView(R.layout.cloud_picker);

        final ArrayList<String> userids = new ArrayList<>();
        final ArrayList<String> jids = new ArrayList<>();
        SQLiteDatabase db = XMPPTransfer.getDB();
        Cursor cursor = db.rawQuery("SELECT userid, jid FROM contacts ORDER BY jid", null);
        while (cursor.moveToNext()) {
            userids.add(cursor.getString(0));
            jids.add(cursor.getString(1));
        }
        cursor.close();
        db.close();

        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, jids));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The lists share positions, so position 0 gives the first JID in sort order
                // together with its userid; the extra is a two-element String array, userid first.
                String[] contact = {userids.get(position), jids.get(position)};
                setResult(RESULT_OK, new Intent().putExtra("contact_data", contact));
                finish();
            }
        });
    }
}
