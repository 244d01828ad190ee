package com.ixnetro.cassino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: `mvn -B test -Dtest=StartAppTest` runs the launcher that the
 * manifest names until its first screen settles and prints what it shows. The game server
 * stand-in is started first unless one runs already; -Dcassino.server=none runs with no server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void launcherOpensWithItsLayout() throws Exception {
        AppHost.newDevice();
        if ("none".equals(System.getProperty("cassino.server"))) {
            AppHost.stopServer();
        } else {
            AppHost.startServer();
        }
        Activity launcher = AppHost.launch();

        assertEquals(UsernameActivity.class, launcher.getClass());
        assertNotNull(launcher.findViewById(R.id.activity_username));
        TextView whatIsThis = launcher.findViewById(R.id.activity_username_what_is_this);
        assertEquals(launcher.getString(R.string.app_name), launcher.getTitle().toString());
        System.out.println("=== " + launcher.getClass().getSimpleName() + " ("
                + whatIsThis.getText() + ") ===\n" + AppHost.settle(launcher, 3000, 60000));
    }
}
