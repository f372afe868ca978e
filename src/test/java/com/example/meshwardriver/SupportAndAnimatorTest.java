/*
 * Checks SupportActivity for a delivery driver and for a taxi driver, with the session set
 * directly through SessionManager instead of a login, and checks SmoothValueAnimator's marker
 * move. The support tests read texts from views and from the latest dialog, and inspect the
 * intents and toasts that card clicks produce. The animator test advances time with idleFor and
 * records each progress callback to check the path, the rotation range and when onComplete fires.
 */
package com.example.meshwardriver;

import static com.example.meshwardriver.Flows.idleFor;
import static com.example.meshwardriver.Flows.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The support centre and the smooth marker move. */
@RunWith(RobolectricTestRunner.class)
public class SupportAndAnimatorTest {

    /**
     * Reads only the most recently shown dialog, so it must follow directly the click that opens
     * one.
     */
    private static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void supportCentreForADeliveryDriver() {
        Application app = RuntimeEnvironment.getApplication();
        // Approved delivery driver 7. The support screen takes its title, icon and info card from
        // this session.
        new SessionManager(app).createSession(7, "سعد", "07701000001", "approved", "delivery");
        SupportActivity screen = Robolectric.setupActivity(SupportActivity.class);
        assertEquals("🛵 مركز دعم مندوبي التوصيل", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(R.drawable.ic_delivery_support,
                shadowOf(((ImageView) screen.findViewById(R.id.ivSupportIcon)).getDrawable()).getCreatedFromResId());
        assertTrue(texts(screen.findViewById(R.id.llDriverInfo)).contains("سعد\n07701000001"));

        screen.findViewById(R.id.cardFAQ).performClick();
        AlertDialog faq = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the third FAQ entry (position 2), which is expected to open a dialog holding its
        // answer.
        faq.getListView().performItemClick(null, 2, 2);
        assertTrue(dialogText().contains("إكمال التوصيل' لإنهاء الطلب"));

        screen.findViewById(R.id.cardCall).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idleFor(0) lets work posted on the main looper run before the dial intent is read.
        idleFor(0);
        assertEquals("tel:+15550100100", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.cardWhatsApp).performClick();
        assertEquals("https://wa.me/15550100100", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.cardEmail).performClick();
        Intent email = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("🆔 رقم السائق: 7"));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, and the app is expected to catch it and show its no-mail toast.
        shadowOf(app).checkActivities(true);
        screen.findViewById(R.id.cardEmail).performClick();
        assertEquals("❌ لا يوجد تطبيق بريد إلكتروني", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.cardTerms).performClick();
        assertTrue(dialogText().contains("📜 الشروط والأحكام"));
        screen.findViewById(R.id.cardAbout).performClick();
        assertTrue(dialogText().contains("🚗 نوع الحساب: مندوب توصيل"));
        screen.findViewById(R.id.btnBack).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void supportCentreForATaxiDriverWithoutNameOrPhone() {
        // Empty name and phone are expected to show fallback texts in the info card.
        new SessionManager(RuntimeEnvironment.getApplication()).createSession(3, "", "", "approved", "taxi");
        SupportActivity screen = Robolectric.setupActivity(SupportActivity.class);
        assertEquals("🚖 مركز دعم سائقي التكسي", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(R.drawable.ic_taxi_support,
                shadowOf(((ImageView) screen.findViewById(R.id.ivSupportIcon)).getDrawable()).getCreatedFromResId());
        assertTrue(texts(screen.findViewById(R.id.llDriverInfo)).contains("لم يتم التعيين\nرقم غير متوفر"));
    }

    @Test
    public void markerMovesSmoothlyAndACancelledMoveDoesNotComplete() {
        List<LatLng> positions = new ArrayList<>();
        List<Float> rotations = new ArrayList<>();
        List<Long> completedAt = new ArrayList<>();
        // Completion times are measured from here, on the clock that idleFor is expected to
        // advance.
        long start = SystemClock.uptimeMillis();
        SmoothValueAnimator animator = new SmoothValueAnimator();
        // Moves a null marker from (33.3, 44.4) to (33.4, 44.5) while turning from 350 to 10.
        // Rotations that stay within 350..370 and end at 370 (10 + 360) show that the turn takes
        // the short way across 360.
        animator.animateMarker(null, new LatLng(33.3, 44.4), new LatLng(33.4, 44.5), 350, 10,
                new SmoothValueAnimator.AnimationCallback() {
                    @Override
                    public void onProgress(LatLng position, float rotation) {
                        positions.add(position);
                        rotations.add(rotation);
                    }

                    @Override
                    public void onComplete() {
                        completedAt.add(SystemClock.uptimeMillis() - start);
                    }
                });
        idleFor(3000);
        assertEquals(1, completedAt.size());
        // Exactly one completion, about 2500 ms after start (±20).
        assertEquals(2500, completedAt.get(0), 20);
        // Latitude must never decrease between callbacks, and longitude must stay between the two
        // ends.
        for (int i = 1; i < positions.size(); i++) {
            assertTrue(positions.get(i).latitude >= positions.get(i - 1).latitude);
            assertTrue(positions.get(i).longitude >= 44.4f && positions.get(i).longitude <= 44.5f);
        }
        assertEquals(33.4f, positions.get(positions.size() - 1).latitude, 0);
        assertTrue(rotations.stream().allMatch(r -> r >= 350 && r <= 370));
        assertEquals(370f, rotations.get(rotations.size() - 1), 0f);

        // A second move is replaced by a third before time advances. The second move's onComplete
        // must never run, and the third has no callback, so completedAt must still hold one entry.
        animator.animateMarker(null, new LatLng(33.4, 44.5), new LatLng(33.3, 44.4), 10, 90,
                new SmoothValueAnimator.AnimationCallback() {
                    @Override
                    public void onProgress(LatLng position, float rotation) {
                    }

                    @Override
                    public void onComplete() {
                        completedAt.add(-1L);
                    }
                });
        animator.animateMarker(null, new LatLng(33.4, 44.5), new LatLng(33.5, 44.6), 10, 0, null);
        idleFor(3000);
        assertEquals(1, completedAt.size());
    }
}
