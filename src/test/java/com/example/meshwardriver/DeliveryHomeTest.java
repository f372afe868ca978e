/*
 * Drives the delivery driver's home screen end to end under Robolectric. Each test logs in on the
 * login screen with a phone, opens the screen the login routes to, and checks the request list,
 * the map, the drawer header, the service switch and navigation. Those checks are made against
 * DriverBackend, which setUp starts before every test. Tests change its stored requests and
 * drivers and read its log of called paths (calls) to tell whether the app polled, accepted or
 * stopped. Answers arrive on other threads, so assertions wait in Flows.until, which idles the
 * main looper, while idleFor moves the looper clock on so the periodic poll runs.
 */
package com.example.meshwardriver;

import static com.example.meshwardriver.Flows.idleFor;
import static com.example.meshwardriver.Flows.logIn;
import static com.example.meshwardriver.Flows.open;
import static com.example.meshwardriver.Flows.texts;
import static com.example.meshwardriver.Flows.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.backend.DriverBackend;

/** The delivery home against the backend and play-services stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DeliveryHomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DriverBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = DriverBackend.start();
    }

    /**
     * All shown texts of the list, one per line, so a single contains check can match text in any
     * row.
     */
    private static String list(DeliveryMainActivity home) {
        return texts(home.findViewById(R.id.recyclerView));
    }

    /** The list row that shows a customer's name. */
    private static View row(DeliveryMainActivity home, String customer) {
        // getChildCount counts only rows that have been laid out; the tall h1600dp screen on this
        // class gives room for every row.
        RecyclerView rv = home.findViewById(R.id.recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(customer)) return rv.getChildAt(i);
        }
        // Fails the test with the missing customer's name rather than returning null.
        throw new AssertionError(customer + " not listed");
    }

    private static GoogleMap map(DeliveryMainActivity home) {
        // A one-element array lets the callback store the map, since a lambda can only capture an
        // effectively final local.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // The map may be delivered on a later main-looper turn, which until runs.
        until(() -> map[0] != null);
        return map[0];
    }

    private int polls() {
        // Counts a copy of the call log, so entries added while counting do not disturb the
        // iteration; only the request-list path is counted.
        return Collections.frequency(new ArrayList<>(backend.calls), "/api/delivery_driver/get_requests.php");
    }

    private static String startedClass(android.app.Activity activity) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void requestsAreListedPolledShownOnTheMapRejectedAndAccepted() throws Exception {
        DeliveryMainActivity home = open(logIn("07701000001"));
        until(() -> list(home).contains("👤 أحمد") && list(home).contains("زينب") && list(home).contains("📦 خضروات"));
        View header = ((NavigationView) home.findViewById(R.id.navigationView)).getHeaderView(0);
        // The balance is filled in from a later answer, so the test waits for it; name and phone
        // are checked straight after.
        until(() -> ((TextView) header.findViewById(R.id.tvHeaderBalance)).getText().toString().equals("💰 الرصيد: 250 د.ع"));
        assertEquals("سعد المندوب", ((TextView) header.findViewById(R.id.tvDriverName)).getText().toString());
        assertEquals("07701000001", ((TextView) header.findViewById(R.id.tvDriverPhone)).getText().toString());

        // A request added after the first load; moving the clock on by one second lets the next
        // poll run, and its answer must list it.
        backend.add(false, new JSONObject().put("customer_name", "هدى").put("delivery_address", "الكاظمية"));
        idleFor(1000);
        until(() -> list(home).contains("هدى"));

        // Tapping a card puts the delivery marker on the map and moves the camera to it; the
        // position is compared with a 1e-9 tolerance.
        row(home, "زينب").findViewById(R.id.cardRequest).performClick();
        Marker red = map(home).getMarkers().get(0);
        assertEquals("📍 موقع التوصيل", red.getTitle());
        assertEquals(BitmapDescriptorFactory.HUE_RED, red.getHue(), 0);
        assertEquals(33.3140, red.getPosition().latitude, 1e-9);
        assertEquals(44.3480, map(home).getCameraTarget().longitude, 1e-9);

        // Rejecting removes the row once the answer has been applied.
        row(home, "مريم").findViewById(R.id.btnReject).performClick();
        until(() -> !list(home).contains("مريم"));
        backend.add(false, new JSONObject().put("customer_name", "ليلى"));
        int polls = polls();
        // The refresh comes while the rejected request has just left the list and one more request
        // is waiting on the backend.
        home.findViewById(R.id.btnRefresh).performClick();
        // the answer reaches the list that the adapter shows on the main thread only
        for (int i = 0; i < 200 && polls() == polls; i++) Thread.sleep(10);
        // Gives the network answer time to arrive without idling the main looper.
        Thread.sleep(300);
        // Three rows are the three first requests plus one added minus one rejected; if the
        // waiting request were already counted, the list would have changed off the main thread.
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        until(() -> list(home).contains("ليلى") || list(home).contains("مريم"));
        // After the refresh is applied, the rejected request must not come back.
        assertFalse(list(home).contains("مريم"));

        // Clears earlier starts, so the next one checked comes from this accept.
        shadowOf(home).clearNextStartedActivities();
        row(home, "أحمد").findViewById(R.id.btnAccept).performClick();
        // The next screen starts only after the accept answer arrives, so the test waits for the
        // start.
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent active = shadowOf(home).getNextStartedActivity();
        assertEquals(ActiveDeliveryActivity.class.getName(), active.getComponent().getClassName());
        assertEquals(101, active.getIntExtra("request_id", 0));
        assertEquals("الكرادة، شارع 62", active.getStringExtra("delivery_address"));
        assertEquals("accepted", backend.request(101).getString("status"));
        // The backend records the accept for driver 1, the id of the driver logged in with this
        // phone.
        assertEquals(1, backend.request(101).getInt("driver_id"));
    }

    @Test
    public void aRequestTappedBeforeTheMapIsReadyDoesNotCrash() throws Exception {
        // Only created, not started or resumed, so the map is not yet ready when the card is
        // tapped.
        DeliveryMainActivity home = Robolectric.buildActivity(DeliveryMainActivity.class, logIn("07701000001")).create().get();
        RecyclerView rv = home.findViewById(R.id.recyclerView);
        DeliveryRequestAdapter adapter = (DeliveryRequestAdapter) rv.getAdapter();
        adapter.updateList(new ArrayList<>(List.of(new DeliveryRequest(101, "أحمد", "", "الكرادة", "", "", "", 33.305, 44.421))));
        // Created and bound by hand, since no layout pass has made a row.
        DeliveryRequestAdapter.ViewHolder holder = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(holder, 0);
        holder.cardRequest.performClick();
        // The tap before the map was ready must neither throw nor leave a marker once the map
        // arrives.
        assertTrue(map(home).getMarkers().isEmpty());
    }

    @Test
    public void lowBalanceAcceptsNothingAndNoRequestsShowTheEmptyMessage() throws Exception {
        // This phone's driver is expected to fail the balance check when accepting.
        DeliveryMainActivity home = open(logIn("07701000002"));
        until(() -> list(home).contains("أحمد"));
        row(home, "أحمد").findViewById(R.id.btnAccept).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("⚠️ رصيد غير كافٍ"));
        assertEquals("pending", backend.request(101).getString("status"));
        // The refusal happens in the app: the accept endpoint is never called and the request
        // stays pending.
        assertFalse(backend.calls.contains("/api/delivery_driver/accept_request.php"));

        // Marking all three requests completed for driver 1 leaves the next poll with nothing
        // open, which must show the empty message.
        for (int id = 101; id <= 103; id++) backend.request(id).put("status", "completed").put("driver_id", 1);
        idleFor(1000);
        until(() -> home.findViewById(R.id.tvEmptyMessage).isShown());
        assertEquals("لا توجد طلبات توصيل حالياً", ((TextView) home.findViewById(R.id.tvEmptyMessage)).getText().toString());
    }

    @Test
    public void ownLocationIsShownAndSentToTheServer() throws Exception {
        Intent intent = logIn("07701000001");
        // Granted before the screen opens, so it can ask for location updates from its start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeliveryMainActivity home = open(intent);
        GoogleMap map = map(home);
        // One more idle pass lets work posted after the map became ready run before the location
        // is simulated.
        until(() -> true);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(33.32);
        location.setLongitude(44.40);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The new position reaches the backend for driver 1, and on the map it becomes a blue
        // marker with the camera centred on it.
        until(() -> backend.driver(1).has("lat"));
        assertEquals(33.32, backend.driver(1).getDouble("lat"), 1e-9);
        Marker blue = map.getMarkers().get(0);
        assertEquals(BitmapDescriptorFactory.HUE_BLUE, blue.getHue(), 0);
        assertEquals(44.40, blue.getPosition().longitude, 1e-9);
        assertEquals(33.32, map.getCameraTarget().latitude, 1e-9);
    }

    @Test
    public void switchStopsAndStartsTheServiceAndThePolling() throws Exception {
        DeliveryMainActivity home = open(logIn("07701000001"));
        until(() -> list(home).contains("أحمد"));
        while (shadowOf(app).getNextStartedService() != null) ;

        ((SwitchCompat) home.findViewById(R.id.switchService)).setChecked(false);
        // Turning the switch off stops the background service, updates the status text and stores
        // false under delivery_service.
        assertEquals(UnifiedBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("الخدمة متوقفة", ((TextView) home.findViewById(R.id.tvServiceStatus)).getText().toString());
        assertFalse(app.getSharedPreferences("app_settings", 0).getBoolean("delivery_service", true));
        idleFor(1000);
        until(() -> true);
        // The baseline is taken after a second of clock and an idle pass, so any poll already
        // under way is counted.
        int polls = backend.calls.size();
        idleFor(3000);
        until(() -> true);
        // Three more seconds of clock add no call of any kind, so polling has stopped along with
        // the service.
        assertEquals(polls, backend.calls.size());

        ((SwitchCompat) home.findViewById(R.id.switchService)).setChecked(true);
        // Turning the switch back on starts the service again and stores true.
        assertEquals(UnifiedBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("app_settings", 0).getBoolean("delivery_service", false));
    }

    @Test
    public void activeDeliveryBannerAndDrawer() throws Exception {
        // Request 102 is seeded as accepted by driver 1 before login, so the home shows its banner
        // from its first load.
        backend.request(102).put("status", "accepted").put("driver_id", 1);
        DeliveryMainActivity home = open(logIn("07701000001"));
        until(() -> home.findViewById(R.id.llActiveDelivery).isShown());
        assertEquals("📦 تم قبول الطلب - زينب", ((TextView) home.findViewById(R.id.tvActiveDeliveryInfo)).getText().toString());
        shadowOf(home).clearNextStartedActivities();
        // The banner opens the active delivery with the seeded request's id.
        home.findViewById(R.id.llActiveDelivery).performClick();
        Intent active = shadowOf(home).getNextStartedActivity();
        assertEquals(ActiveDeliveryActivity.class.getName(), active.getComponent().getClassName());
        assertEquals(102, active.getIntExtra("request_id", 0));

        NavigationView drawer = home.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        assertEquals(DriverProfileActivity.class.getName(), startedClass(home));
        drawer.getMenu().performIdentifierAction(R.id.nav_history, 0);
        assertEquals(DeliveryHistoryActivity.class.getName(), startedClass(home));
        drawer.getMenu().performIdentifierAction(R.id.nav_support, 0);
        assertEquals(SupportActivity.class.getName(), startedClass(home));

        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logout asks first: nothing starts until the positive button is pressed.
        assertNull(shadowOf(home).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idleFor(0) runs the work posted by the button, which clears the session and opens the
        // login screen.
        idleFor(0);
        assertFalse(new SessionManager(app).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), startedClass(home));
    }
}
