package com.renvolia.conference.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.renvolia.conference.base.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Without the server the launcher falls back to the bundled stations and opens the home
     * screen, which shows one page per station.
     */
    @Test
    public void launcherOpensHomeWithBundledStations() throws Exception {
        TestApp.stopServer();
        MainActivity home = TestApp.launch(null);
        assertTrue(ConferenceMainApplication.getInstance().frameworkInitialised);
        assertFalse(home.isFinishing());
        assertEquals(2, ConferenceMainApplication.getInstance().stations.getTotalStations());
        TextView name = home.findViewById(R.id.txtStationName);
        assertEquals("Conference Live", name.getText().toString());
    }
}
