package in.bravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.TrackingServer;

/** Jobs 1 and 2: the first start and a returning start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartAsksPermissionsShowsWelcomeThenLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("permissions asked", Host.grantAsked(main));
        WelcomeActivity welcome = Host.follow(main, WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        View close = welcome.findViewById(R.id.welcome_close);
        assertEquals(View.GONE, close.getVisibility());
        pager.setCurrentItem(6);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        Host.deliverResult(main, welcome);
        assertNotNull(Host.follow(main, LoginActivity.class));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.grantAsked(second);
        assertEquals(LoginActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
