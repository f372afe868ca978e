/*
 * Drives the sign-in screens under Robolectric against the in-memory DriverBackend, which setUp
 * restarts before each test. The helpers fill the register form, write small PNG files to hand
 * back as picker results, and read label text, while Flows' logIn, open, type and until do the
 * navigation and waiting. The tests cover registration, login routing by driver status and type, a
 * stored session skipping the form, server error messages, the rejected screen, and the
 * five-document upload that leaves the account pending.
 */
package com.example.meshwardriver;

import static com.example.meshwardriver.Flows.logIn;
import static com.example.meshwardriver.Flows.open;
import static com.example.meshwardriver.Flows.type;
import static com.example.meshwardriver.Flows.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.backend.DriverBackend;

/** Register, log in and be routed, the rejected screen, the documents upload. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private DriverBackend backend;

    @Before
    public void setUp() throws Exception {
        // start reloads seed.json into the backend and clears its calls list on every call. Each
        // test therefore begins from the seed drivers with an empty call log, and changes made by
        // earlier tests do not carry over.
        backend = DriverBackend.start();
    }

    /**
     * Uses a fixed name, the matching password pair 123456 and the delivery type, then submits.
     * Only the phone varies, so callers choose between a new number, a too-short one and one
     * already in the seed.
     */
    private RegisterDriverActivity register(String phone) {
        RegisterDriverActivity screen = Robolectric.setupActivity(RegisterDriverActivity.class);
        type(screen, R.id.etName, "ليث");
        type(screen, R.id.etPhone, phone);
        type(screen, R.id.etPassword, "123456");
        type(screen, R.id.etConfirmPassword, "123456");
        screen.findViewById(R.id.rbDelivery).performClick();
        screen.findViewById(R.id.btnRegister).performClick();
        return screen;
    }

    /**
     * Writes a 2x2 ARGB PNG to a temp file and returns its file Uri for use as the data of a
     * picker result. The upload test later reads the same file back to compare it with what the
     * backend stored.
     */
    private static Uri image() throws Exception {
        File file = File.createTempFile("doc", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * The cast requires that id names a TextView or one of its subclasses.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void registeredDriverGoesToLoginThenToTheDocuments() {
        RegisterDriverActivity screen = register("07709999999");
        // Registration goes through the backend asynchronously, so the test waits until a started
        // activity is queued. Peek leaves that intent in place for the get on the next line.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The number was just registered, and backend register stores new accounts with
        // account_status new. Such an account is expected to land on UploadDocumentsActivity.
        Intent next = logIn("07709999999");
        assertEquals(UploadDocumentsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registerRefusesAShortPhoneAndAPhoneAlreadyRegistered() {
        RegisterDriverActivity shortPhone = register("0770");
        // A four-digit phone is rejected by the form itself. The empty backend.calls list shows
        // that no request was sent.
        assertEquals("رقم الهاتف غير صحيح (10 أرقام على الأقل)", ((TextView) shortPhone.findViewById(R.id.etPhone)).getError().toString());
        assertTrue(backend.calls.isEmpty());

        // 07701000001 is already in the seed, so backend register finds the phone and returns its
        // duplicate-phone failure. That message is expected verbatim in tvError, with no screen
        // started.
        RegisterDriverActivity taken = register("07701000001");
        until(() -> taken.findViewById(R.id.tvError).isShown());
        assertEquals("رقم الهاتف مسجل مسبقاً", text(taken, R.id.tvError));
        assertNull(shadowOf(taken).getNextStartedActivity());
    }

    @Test
    public void loginRoutesByStatusAndTypeAndAStoredSessionAtOnce() throws Exception {
        // Reads the stored session through the application context. The logout between the two
        // logins clears it, so the second routing is not decided by the first driver's session.
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The test relies on the seed making driver 07701000001 a delivery driver and 07701000003
        // a taxi driver.
        assertEquals(DeliveryMainActivity.class.getName(), logIn("07701000001").getComponent().getClassName());
        session.logout();
        assertEquals(MainActivity.class.getName(), logIn("07701000003").getComponent().getClassName());
        // backend login copies car_model from the seed driver into its answer, and the app is
        // expected to keep it in the session.
        assertEquals("Toyota Camry 2020", session.getCarModel());

        // The taxi session is still stored, so a freshly created login screen is expected to start
        // MainActivity at once, without any input.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // With an empty form, the phone field is the one expected to carry the error.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("رقم الهاتف مطلوب", ((TextView) login.findViewById(R.id.etPhone)).getError().toString());

        // A right phone with a wrong password: backend login requires both fields to match, so it
        // falls through to its failure message, which the screen shows as is.
        type(login, R.id.etPhone, "07701000001");
        type(login, R.id.etPassword, "654321");
        login.findViewById(R.id.btnLogin).performClick();
        until(() -> login.findViewById(R.id.tvError).isShown());
        assertEquals("رقم الهاتف أو كلمة المرور غير صحيحة", text(login, R.id.tvError));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rejectedDriverSeesTheReasonRetriesOrLeaves() throws Exception {
        // The reason text on this screen comes from the reason field that backend login copies
        // from the seed driver.
        Intent rejected = logIn("07701000004");
        RejectedActivity screen = open(rejected);
        assertEquals("السبب: صورة إجازة السوق غير واضحة", text(screen, R.id.tvReason));
        // Retry is expected to set the stored status back to new and go to the uploads screen. A
        // new SessionManager reads the same stored values.
        screen.findViewById(R.id.btnRetry).performClick();
        SessionManager session = new SessionManager(screen);
        assertEquals("new", session.getAccountStatus());
        assertEquals(UploadDocumentsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The same Intent opens a second instance. Back is expected to log out and return to
        // login.
        RejectedActivity back = open(rejected);
        back.onBackPressed();
        assertFalse(session.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadedDocumentsPutTheAccountUnderReview() throws Exception {
        UploadDocumentsActivity screen = open(logIn("07701000005"));
        // Each of the five pick buttons must start an image GET_CONTENT picker. The first four get
        // an image result, while the plate picker (i == 4) is left unanswered, so the next upload
        // has a photo missing.
        int[] buttons = {R.id.btnSelectIdFront, R.id.btnSelectIdBack, R.id.btnSelectLicense, R.id.btnSelectCarImage, R.id.btnSelectCarPlate};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            if (i == 4) break;
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image()));
        }
        // With the plate photo missing, upload shows the plate warning toast and never calls
        // upload_documents.php.
        screen.findViewById(R.id.btnUpload).performClick();
        assertEquals("⚠️ يرجى اختيار صورة لوحة السيارة", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.calls.contains("/api/driver/upload_documents.php"));

        // The plate result is delivered with a fresh intent of the same action and type. The clear
        // then drops the picker intents still queued, so the wait below only sees what the upload
        // starts.
        Uri plate = image();
        shadowOf(screen).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(plate));
        shadowOf(screen).clearNextStartedActivities();
        type(screen, R.id.etCarName, "Kia");
        type(screen, R.id.etCarPlateNumber, "777 بغداد");
        screen.findViewById(R.id.btnUpload).performClick();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // backend uploadDocuments sets account_status to pending, stores each image string under
        // documents, and stores car_plate_number as car_number. The plate entry must equal the
        // NO_WRAP Base64 of the file's bytes.
        assertEquals("pending", backend.driver(5).getString("account_status"));
        assertEquals(Base64.encodeToString(Files.readAllBytes(new File(plate.getPath()).toPath()), Base64.NO_WRAP),
                backend.driver(5).getJSONObject("documents").getString("car_plate"));
        assertEquals("777 بغداد", backend.driver(5).getString("car_number"));

        // The session left as pending makes a new login screen show an under-review notice and
        // start nothing. Logging in again as driver 5 is then expected to yield no Intent.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(text(login, R.id.tvError).contains("قيد المراجعة"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("pending", new SessionManager(login).getAccountStatus());
        assertNull(logIn("07701000005"));
    }
}
