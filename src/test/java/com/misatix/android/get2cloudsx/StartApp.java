package com.misatix.android.get2cloudsx;

import static com.misatix.android.get2cloudsx.CloudPickerTest.launch;
import static com.misatix.android.get2cloudsx.CloudPickerTest.rows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app as the launcher would, with intent data from -Dpurpose (priv, corp or none), and
 * prints the text of each list row. Run: mvn test -Dtest=StartApp -Dpurpose=priv
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        List<String> rows = rows(launch(System.getProperty("purpose")));
        for (int i = 0; i < rows.size(); i++) {
            System.out.println(i + ": " + rows.get(i));
        }
    }
}
