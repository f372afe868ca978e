/*
 * Tests the active-delivery, history and profile screens in one pattern: log in on the login
 * screen so the session is set, seed or read DriverBackend state, then open the screen directly.
 * The active-delivery test takes one request through accepted, picked and completed. It checks
 * that the buttons follow the status, that the server's refusal of an out-of-order change is
 * shown, and that the home banner follows each status. The history and profile tests compare what
 * the screen shows, read through Flows.texts, with the logged-in driver's data.
 */
package com.example.meshwardriver;

import static com.example.meshwardriver.Flows.logIn;
import static com.example.meshwardriver.Flows.open;
import static com.example.meshwardriver.Flows.texts;
import static com.example.meshwardriver.Flows.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.backend.DriverBackend;

/** The active delivery, the history and the profile. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryScreensTest {

    private DriverBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = DriverBackend.start();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void activeDeliveryIsCalledPickedUpAndCompleted() throws Exception {
        logIn("07701000001");
        // Request 103 is seeded as accepted by driver 1, so the screen's details must come from
        // the server, not from the intent.
        backend.request(103).put("status", "accepted").put("driver_id", 1);
        // as the home's banner opens it: only the id, the name and the status
        ActiveDeliveryActivity screen = open(new Intent(RuntimeEnvironment.getApplication(),
                ActiveDeliveryActivity.class).putExtra("request_id", 103).putExtra("customer_name", "مريم").putExtra("status", "accepted"));
        until(() -> text(screen, R.id.tvDeliveryAddress).equals("📍 الأعظمية، قرب الجامع"));
        assertEquals("📦 خضروات", text(screen, R.id.tvItems));
        assertEquals("📞 07803333333", text(screen, R.id.tvCustomerPhone));
        // In the accepted state only pick-up is enabled.
        assertTrue(screen.findViewById(R.id.btnMarkAsPicked).isEnabled());
        assertFalse(screen.findViewById(R.id.btnCompleteDelivery).isEnabled());

        screen.findViewById(R.id.btnCallCustomer).performClick();
        // The call button opens the dialer with a tel: URI instead of placing the call.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:07803333333", dial.getDataString());

        // completing before picking: the server refuses, its message shows
        screen.findViewById(R.id.btnCompleteDelivery).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("لا يمكن تغيير حالة الطلب من accepted إلى completed", ShadowToast.getTextOfLatestToast());
        // The refused change leaves the stored status unchanged.
        assertEquals("accepted", backend.request(103).getString("status"));

        screen.findViewById(R.id.btnMarkAsPicked).performClick();
        until(() -> screen.findViewById(R.id.btnCompleteDelivery).isEnabled());
        // After pick-up, complete is enabled and pick-up is disabled.
        assertEquals("picked", backend.request(103).getString("status"));
        assertFalse(screen.findViewById(R.id.btnMarkAsPicked).isEnabled());
        // A home opened during pick-up shows the in-progress banner for this request.
        DeliveryMainActivity picked = open(new Intent(screen, DeliveryMainActivity.class));
        until(() -> picked.findViewById(R.id.llActiveDelivery).isShown());
        assertEquals("🛵 الطلب قيد التنفيذ - مريم", text(picked, R.id.tvActiveDeliveryInfo));

        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.btnCompleteDelivery).performClick();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeliveryMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("completed", backend.request(103).getString("status"));
        // The log is cleared, so only the new home's calls are counted below.
        backend.calls.clear();
        DeliveryMainActivity homeScreen = open(home);
        // Waits for the new home to ask for the active delivery twice, then idles five more short
        // rounds so both answers are applied before the hidden banner is checked.
        until(() -> new ArrayList<>(backend.calls).stream().filter(c -> c.endsWith("get_active_delivery.php")).count() == 2);
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            until(() -> true);
        }
        assertFalse(homeScreen.findViewById(R.id.llActiveDelivery).isShown());

        DeliveryHistoryActivity history = Robolectric.setupActivity(DeliveryHistoryActivity.class);
        until(() -> texts(history.findViewById(R.id.rvHistory)).contains("👤 مريم"));
        // The completed delivery appears in history with its fare, its time and its completed
        // status.
        assertTrue(texts(history.findViewById(R.id.rvHistory)).contains("💰 2500 د.ع\n🕒 2026-12-01 12:10:00\n✅ مكتمل"));
    }

    @Test
    public void historyOfADriverWithNoneSaysSo() {
        // This phone's driver has no past deliveries.
        logIn("07701000002");
        DeliveryHistoryActivity history = Robolectric.setupActivity(DeliveryHistoryActivity.class);
        until(() -> history.findViewById(R.id.tvEmptyMessage).isShown());
        assertEquals("لا توجد توصيلات سابقة", text(history, R.id.tvEmptyMessage));
    }

    @Test
    public void profileShowsTheSessionAndATaxiDriversCar() {
        logIn("07701000003");
        DriverProfileActivity taxi = Robolectric.setupActivity(DriverProfileActivity.class);
        // The whole screen's text, in layout order, for the third phone's taxi driver, with the
        // car rows included.
        assertEquals("حسن السائق\n07701000003\n🆔 3\nسائق تكسي\n💰 الرصيد: 500 د.ع\n⭐ 4.9\n🚖 الرحلات: 0\n"
                + "🚗 الفئة: vip\n🚘 الموديل: Toyota Camry 2020\n🔢 الرقم: 12345 بغداد\n", texts(taxi.findViewById(R.id.tvName).getRootView()));

        // Logging out first lets the next login replace the session.
        new SessionManager(taxi).logout();
        logIn("07701000001");
        DriverProfileActivity delivery = Robolectric.setupActivity(DriverProfileActivity.class);
        assertEquals("مندوب توصيل", text(delivery, R.id.tvDriverType));
        // For a delivery driver the car section is hidden.
        assertEquals(View.GONE, delivery.findViewById(R.id.llCarInfo).getVisibility());
    }
}
