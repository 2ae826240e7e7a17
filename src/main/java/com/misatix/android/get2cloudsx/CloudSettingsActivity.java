/*
 * Edits one cloud profile's name, user name and password, which live in the preferences under keys
 * ending in the profile index from the "selectedProfile" extra (for profile 2: "profilename2",
 * "username2", "password2"). onCreate fills the three fields from those keys, in the same order as
 * the keys array. OK returns early while any field is empty, saves all three, then signs in with
 * the profile's stored provider code. Only a successful sign-in sets "authDataOK<n>" to 1, returns
 * RESULT_OK and closes; a failed one leaves the screen open with the new values already saved.
 */
package com.misatix.android.get2cloudsx;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import signin.CloudSignIn;

/**
 * The settings of the profile in "selectedProfile": its name, user name and password. OK saves
 * them and signs in.
 */
public class CloudSettingsActivity extends AppCompatActivity {

    public enum Purpose { Private, Corporate, Transfer }

    @Override
    public void onCreate(Bundle iCicle) {

        super.onCreate(iCicle);

        setContentView(R.layout.cloud_settings);

        // Without the extra the index is -1, so keys such as "profilename-1" are read and written.
        final int profile = getIntent().getIntExtra("selectedProfile", -1);
        final String[] keys = {"profilename", "username", "password"};
        final EditText[] fields = {findViewById(R.id.profileName), findViewById(R.id.userName),
                findViewById(R.id.password)};
        for (int i = 0; i < keys.length; i++) {
            fields[i].setText(FileTransferActivity.getSharedPreferencesString(keys[i] + profile));
        }

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FileTransferActivity.isFilled(fields)) {
                    return;
                }
                for (int i = 0; i < keys.length; i++) {
                    FileTransferActivity.putSharedPreferencesString(keys[i] + profile, fields[i].getText().toString());
                }
                // Only a signed-in profile may be cleared from the picker.
                if (CloudSignIn.signIn(FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile),
                        fields[1].getText().toString(), fields[2].getText().toString())) {
                    FileTransferActivity.putSharedPreferencesInt("authDataOK" + profile, 1);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
