/*
 * Stores the encryption password typed for one profile under "encpw" plus that profile's index
 * from the "selectedProfile" extra, or "encpw-1" without it. An empty field only gets an error
 * mark; otherwise OK saves, returns RESULT_OK and closes.
 */
package com.misatix.android.get2cloudsx;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for the encryption password of the profile in "selectedProfile".
 */
public class EncPWActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle iCicle) {

        super.onCreate(iCicle);

        setContentView(R.layout.enc_pw);

        final int profile = getIntent().getIntExtra("selectedProfile", -1);
        final EditText password = findViewById(R.id.password);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileTransferActivity.isFilled(password)) {
                    FileTransferActivity.putSharedPreferencesString("encpw" + profile, password.getText().toString());
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
