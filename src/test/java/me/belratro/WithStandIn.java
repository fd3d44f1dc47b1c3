package me.belratro;

import java.util.List;
import java.util.Map;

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

    /** The stand-in's data of a user, to change what it answers. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> user(long id) {
        for (Map<String, Object> user : (List<Map<String, Object>>) server.data().get("users")) {
            if (((Number) user.get("id")).longValue() == id) {
                return user;
            }
        }
        throw new AssertionError(id);
    }
}
