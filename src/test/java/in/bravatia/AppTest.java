package in.bravatia;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import in.bravatia.db.CheckinDB;
import in.bravatia.util.EventLog;
import in.bravatia.util.SyncAsyncTask;
import stubs.TrackingServer;

/**
 * Each test starts a new server replacement and a new process state: the app's static fields,
 * which Android would lose with the process, are put back as a fresh process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start();
        SyncAsyncTask.isSync = false;
        MainFragment.isUpdated = true;
        MainFragment.mLastLocation = null;
        ReflectionHelpers.setStaticField(MainFragment.class, "view", null);
        ReflectionHelpers.setStaticField(EventLog.class, "instance", null);
        ReflectionHelpers.setStaticField(CheckinDB.class, "instance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
