package me.belratro;

import me.belratro.auth.LogoutRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server, on a fresh device, logged out (the app's
 * statics outlive a test's Application).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIn {
    protected static StandInServer server;
    protected Device device;

    @Before
    public void prepare() throws Exception {
        server = StandInServer.start();
        device = new Device();
        new LogoutRequest(true).fetch();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
