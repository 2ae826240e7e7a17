package com.misatix.android.get2cloudsx;

import static com.misatix.android.get2cloudsx.CloudPickerTest.launch;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would, with intent data from -Dpurpose (priv, corp or none), and
 * prints the text of each list row. Run: mvn test -Dtest=StartApp -Dpurpose=priv
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ListView list = launch(System.getProperty("purpose")).findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            System.out.println(i + ": " + name.getText());
        }
    }
}
