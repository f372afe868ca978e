/*
 * Runs UnifiedBackgroundService alongside the taxi and delivery home screens against the in-memory
 * backend, which is reloaded before each test. notified filters the posted notifications by title,
 * and startService creates and starts the service once. The tests check the foreground
 * notification for each driver type, notifications for new trips and requests, the trip list, the
 * intent behind a notification, the location upload, and that the service stops itself when
 * switched off or after logout.
 */
package com.example.meshwardriver;

import static com.example.meshwardriver.Flows.idleFor;
import static com.example.meshwardriver.Flows.logIn;
import static com.example.meshwardriver.Flows.open;
import static com.example.meshwardriver.Flows.texts;
import static com.example.meshwardriver.Flows.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubs.backend.DriverBackend;

/** The background service, for both driver types, and the taxi home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TaxiAndServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DriverBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = DriverBackend.start();
    }

    /**
     * Matches EXTRA_TITLE exactly. A notification without a title never matches, because equals is
     * called on the argument.
     */
    private List<Notification> notified(String title) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }

    private static UnifiedBackgroundService startService() {
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(UnifiedBackgroundService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void taxiTripsAreNotifiedOnceListedAndTheLocationSent() throws Exception {
        Intent taxiHome = logIn("07701000003");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity home = open(taxiHome);
        // The empty message shows before the service has fetched anything.
        assertTrue(home.findViewById(R.id.tvEmptyMessage).isShown());

        UnifiedBackgroundService service = startService();
        assertEquals("🚖 سائق تكسي", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Trips come from the pending taxi trips of driver/get_requests.php. The seed is expected
        // to hold two, so two notifications are expected, and the list shows each trip's fields.
        until(() -> notified("🚖 طلب تكسي جديد").size() == 2);
        until(() -> texts(home.findViewById(R.id.rvTrips)).contains("👤 عمر\n📞 07804444444\n📍 من: ساحة التحرير\n🏁 إلى: مطار بغداد\n💰 25000 د.ع"));
        assertTrue(texts(home.findViewById(R.id.rvTrips)).contains("سارة"));

        // The second notification's PendingIntent is expected to open MainActivity carrying that
        // trip's extras.
        Intent opens = shadowOf(notified("🚖 طلب تكسي جديد").get(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        MainActivity fromNotification = open(opens);
        until(() -> texts(fromNotification.findViewById(R.id.rvTrips)).contains("👤"));
        // Delivering the same intent again through onNewIntent must not add a row. The screen must
        // list exactly one 👤 marker, that of the notified customer.
        fromNotification.onNewIntent(opens);
        until(() -> true);
        String listed = texts(fromNotification.findViewById(R.id.rvTrips));
        assertTrue(listed.contains(opens.getStringExtra("customer_name")));
        assertEquals(1, listed.split("👤").length - 1);

        // backend.add gives the trip the next free id and the status pending. The next poll is
        // then expected to raise exactly one more notification.
        backend.add(true, new JSONObject().put("customer_name", "نور").put("trip_fee", 5000));
        idleFor(8000);
        until(() -> notified("🚖 طلب تكسي جديد").size() == 3);
        idleFor(8000);
        // The list is copied before streaming because it is synchronized only per call, and the
        // server thread may add to it meanwhile. The third poll finds no new trip, so the count
        // must stay at three.
        until(() -> new ArrayList<>(backend.calls).stream().filter(c -> c.equals("/api/driver/get_requests.php")).count() == 3);
        Thread.sleep(100);
        until(() -> true);
        assertEquals(3, notified("🚖 طلب تكسي جديد").size());

        // A simulated GPS fix is expected to reach driver/update_location.php with the type taxi.
        // backend stores location_type only when a type is sent, so waiting for that key shows the
        // upload arrived.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(33.30);
        location.setLongitude(44.36);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        until(() -> backend.driver(3).has("location_type"));
        assertEquals("taxi", backend.driver(3).getString("location_type"));
        assertEquals(44.36, backend.driver(3).getDouble("lng"), 1e-9);
    }

    @Test
    public void deliveryRequestsAreNotifiedAndTheOpenHomeFetchesAgain() throws Exception {
        // Driver 1 is delivery: the three pending seed requests are expected to give three
        // notifications that open DeliveryMainActivity, plus a toast on the open home.
        DeliveryMainActivity home = open(logIn("07701000001"));
        UnifiedBackgroundService service = startService();
        assertEquals("🛵 مندوب توصيل", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        until(() -> notified("📦 طلب توصيل جديد").size() == 3);
        Intent opens = shadowOf(notified("📦 طلب توصيل جديد").get(0).contentIntent).getSavedIntent();
        assertEquals(DeliveryMainActivity.class.getName(), opens.getComponent().getClassName());
        until(() -> ShadowToast.showedToast("📦 طلب جديد متاح!"));
    }

    @Test
    public void serviceStopsItselfWhenSwitchedOffOrLoggedOut() throws Exception {
        MainActivity home = open(logIn("07701000003"));
        // Switching off is expected to call stopService. The running instance is then expected to
        // stopSelf within 8 seconds.
        UnifiedBackgroundService switchedOff = startService();
        ((SwitchCompat) home.findViewById(R.id.switchService)).setChecked(false);
        assertEquals(UnifiedBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        idleFor(8000);
        assertTrue(shadowOf(switchedOff).isStoppedBySelf());

        ((SwitchCompat) home.findViewById(R.id.switchService)).setChecked(true);
        UnifiedBackgroundService loggedOut = startService();
        idleFor(100);
        assertFalse(shadowOf(loggedOut).isStoppedBySelf());
        // The logout goes through a separate SessionManager, with no call into the service. The
        // service is still expected to notice it and stop itself.
        new SessionManager(app).logout();
        idleFor(8000);
        assertTrue(shadowOf(loggedOut).isStoppedBySelf());
    }
}
