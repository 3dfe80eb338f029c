/*
 * Checks Tr069Manager against fake TR-069 binder services that Robolectric binds, with the
 * manager's native callbacks replaced by a shadow that records each call as a string. Each test
 * installs zero or one fake service under a component name, constructs the manager, then idles the
 * main looper so the bind and the callback registration complete before anything is asserted. The
 * fakes call back from inside each request, so the recorded list can be compared with the expected
 * ordered sequence right after the manager call.
 */
package tv.caldalin.framework.tr069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Tr069ManagerTest.ShadowTr069Manager.class)
public class Tr069ManagerTest {
    /** Records what Tr069Manager reports to the native side. */
    @Implements(Tr069Manager.class)
    public static class ShadowTr069Manager {
        /**
         * Static, so it is shared by every test in the class; setUp empties it before each one.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void nativeOnParameterSet(long context, String path, boolean valid) {
            calls.add("set " + path + " " + valid);
        }

        @Implementation
        protected void nativeOnParameterUpdateRequested(long context, String path) {
            calls.add("update " + path);
        }

        @Implementation
        protected void nativeOnAvailabilityChanged(long context) {
            calls.add("availability");
        }

        @Implementation
        protected void nativeOnParameterValue(long context, boolean setNotGet, String path, String value, String[] vars) {
            // setNotGet picks the prefix: true gives "change", false gives "value"; a null vars
            // array prints as "null" through Arrays.toString.
            calls.add((setNotGet ? "change " : "value ") + path + "=" + value + " " + Arrays.toString(vars));
        }
    }

    /** A TR-069 service that keeps parameter values and pushes changes of subscribed paths. */
    static class SmlService extends smltr069.ITr069Service.Stub {
        /**
         * Backing store for requestParameter and setParameter; a path never put reads back as a
         * null value.
         */
        final Map<String, String> values = new HashMap<>();
        /**
         * Records the cookie carried by each subscribe and request call, as "subscribe N" or
         * "request N"; setParameter adds nothing here.
         */
        final List<String> cookies = new ArrayList<>();
        smltr069.ITr069Callbacks callbacks;
        /**
         * Replaced, not merged, by each subscribe call; it starts empty, so setParameter pushes no
         * change before a subscription arrives.
         */
        List<String> subscribed = new ArrayList<>();

        @Override
        public void registerCallbacks(smltr069.ITr069Callbacks c) throws RemoteException {
            callbacks = c;
            // Answers registration with cookie 7, which the test then expects back in the
            // subscribe and request calls.
            c.onCallbacksRegistered(7);
        }

        @Override
        public void subscribe(int cookie, List<String> paths) {
            cookies.add("subscribe " + cookie);
            subscribed = paths;
        }

        @Override
        public void requestParameter(int cookie, String path) throws RemoteException {
            cookies.add("request " + cookie);
            smltr069.ParameterInfo info = new smltr069.ParameterInfo();
            info.path = path;
            info.value = values.get(path);
            // Replies synchronously through the registered callbacks, so registerCallbacks must
            // have run before any request.
            callbacks.onParameterValueRead(info);
        }

        @Override
        public void setParameter(int cookie, smltr069.ParameterInfo info) throws RemoteException {
            values.put(info.path, info.value);
            // Every set is acknowledged as valid, then the new value is pushed as a change only
            // when its path is in the last subscribed list.
            callbacks.onParameterSet(info.path, true);
            if (subscribed.contains(info.path)) {
                callbacks.onParameterValueReceived(info);
            }
        }
    }

    /**
     * Fake with the ZTE interface: it acknowledges registration with cookie 3, ignores
     * subscriptions and sets, and answers each read with "zte-" plus the cookie it was given, so
     * an answer of "zte-3" shows the registered cookie came back.
     */
    static class ZteService extends ztetr069.ITr069Service.Stub {
        ztetr069.ITr069Callbacks callbacks;

        @Override
        public void registerCallbacks(ztetr069.ITr069Callbacks c) throws RemoteException {
            callbacks = c;
            c.onCallbacksRegistered(3);
        }

        @Override
        public void subscribe(int cookie, List<String> paths) {
        }

        @Override
        public void requestParameter(int cookie, String path) throws RemoteException {
            ztetr069.ParameterInfo info = new ztetr069.ParameterInfo();
            info.path = path;
            info.value = "zte-" + cookie;
            callbacks.onParameterValueRead(info);
        }

        @Override
        public void setParameter(int cookie, ztetr069.ParameterInfo info) {
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // calls is static, so entries from an earlier test would otherwise leak into this test's
        // assertions.
        ShadowTr069Manager.calls.clear();
    }

    /**
     * Makes the component resolvable through the package manager and makes a bindService to it
     * connect to the given binder, as if an installed app exposed that service.
     */
    private void install(String pkg, String cls, IBinder service) {
        ComponentName name = new ComponentName(pkg, cls);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
    }

    @Test
    public void smlServiceAnswersGetSetAndSubscription() {
        SmlService service = new SmlService();
        service.values.put("Device.Time.Enable", "1");
        install("tv.caldalin.tr069", "tv.caldalin.tr069.Tr069Service", service);
        Tr069Manager manager = new Tr069Manager(app);
        manager.subscribeForParameterChanges(new String[] {"Device.Time.NTPServer1"});
        // Idling delivers the service connection and the registration callback that the
        // subscription made just above has to wait for.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.isAvailable());
        // The subscription made before the service answered is sent once it is available.
        assertEquals(Arrays.asList("Device.Time.NTPServer1"), service.subscribed);
        assertTrue(manager.getParameter("Device.Time.Enable"));
        // Three attributes are passed; the expected change below lists only "type, string", so the
        // unpaired third entry does not appear in the pushed value.
        assertTrue(manager.setParameter("Device.Time.NTPServer1", "ntp.example", new String[] {"type", "string", "dangling"}));
        assertEquals(Arrays.asList("subscribe 7", "request 7"), service.cookies);
        // Order matters: "availability" comes from registration, "value ... null" from the get
        // with no attributes, then the set's acknowledgement and, because NTPServer1 is
        // subscribed, its pushed change.
        assertEquals(Arrays.asList("availability", "value Device.Time.Enable=1 null",
                "set Device.Time.NTPServer1 true", "change Device.Time.NTPServer1=ntp.example [type, string]"),
                ShadowTr069Manager.calls);
        // A set without attributes is refused before it reaches the service.
        assertFalse(manager.setParameter("Device.Time.NTPServer1", "x", new String[0]));
        // The refused set left the stored value from the earlier set untouched.
        assertEquals("ntp.example", service.values.get("Device.Time.NTPServer1"));
    }

    @Test
    public void zteServiceAnswersWhenNoSmlServiceIsInstalled() {
        // Only the ZTE component is installed here, so the manager has to find and bind that one.
        install("com.zte.netmanager", "com.zte.netmanager.Acsclient", new ZteService());
        Tr069Manager manager = new Tr069Manager(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.getParameter("Device.DeviceInfo.SerialNumber"));
        assertEquals(Arrays.asList("availability", "value Device.DeviceInfo.SerialNumber=zte-3 null"),
                ShadowTr069Manager.calls);
    }

    @Test
    public void withoutServiceNothingIsAvailable() {
        Tr069Manager manager = new Tr069Manager(app);
        shadowOf(Looper.getMainLooper()).idle();

        // With no component installed, every call reports failure, the subscription is not kept,
        // and the shadow sees no native call at all, not even availability.
        assertFalse(manager.isAvailable());
        assertFalse(manager.getParameter("Device.Time.Enable"));
        assertFalse(manager.setParameter("Device.Time.Enable", "1", new String[] {"type", "boolean"}));
        manager.subscribeForParameterChanges(new String[] {"Device.Time.Enable"});
        assertEquals(0, manager.getOnChangeSubscriptions().length);
        assertTrue(ShadowTr069Manager.calls.isEmpty());
    }
}
