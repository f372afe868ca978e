/*
 * Builds a support screen for a driver whose type, name, phone and id come from a SessionManager.
 * onCreate reads the driver type once into a field, binds the views, styles the header from that
 * type, wires the taps and then fills in the name and phone. Every later branch (header, FAQ set,
 * email body, about text) tests that stored value against "delivery" and treats any other value as
 * the taxi variant. Each card opens either a dialog built with AlertDialog.Builder or an implicit
 * Intent that another app handles: the dialer, a web link or a mail client.
 */
package com.example.meshwardriver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

public class SupportActivity extends AppCompatActivity {

    private TextView tvTitle, tvDriverType, tvDriverName, tvDriverPhone;
    private ImageView ivSupportIcon;
    private CardView cardCall, cardWhatsApp, cardEmail, cardFAQ, cardTerms, cardAbout;
    private Button btnBack;
    private LinearLayout llDriverInfo;
    /**
     * Read once in onCreate and read again each time an email is composed, so the subject and body
     * use the session values as they stand at send time.
     */
    private SessionManager sessionManager;
    /**
     * Cached in onCreate and compared with "delivery" in four methods; any other value selects the
     * taxi texts, colour and icon.
     */
    private String driverType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        sessionManager = new SessionManager(this);
        // Must be read before setupUIByDriverType, which branches on it straight away.
        driverType = sessionManager.getDriverType();

        // initViews has to run first because the next three calls dereference the view fields it
        // assigns.
        initViews();
        setupUIByDriverType();
        setupListeners();
        loadDriverInfo();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvDriverType = findViewById(R.id.tvDriverType);
        tvDriverName = findViewById(R.id.tvDriverName);
        tvDriverPhone = findViewById(R.id.tvDriverPhone);
        ivSupportIcon = findViewById(R.id.ivSupportIcon);
        cardCall = findViewById(R.id.cardCall);
        cardWhatsApp = findViewById(R.id.cardWhatsApp);
        cardEmail = findViewById(R.id.cardEmail);
        cardFAQ = findViewById(R.id.cardFAQ);
        cardTerms = findViewById(R.id.cardTerms);
        cardAbout = findViewById(R.id.cardAbout);
        btnBack = findViewById(R.id.btnBack);
        llDriverInfo = findViewById(R.id.llDriverInfo);
    }

    /**
     * There are only two looks. "delivery" gets the delivery colour and icon, and every other type
     * falls through to the taxi ones.
     */
    private void setupUIByDriverType() {
        if (driverType.equals("delivery")) {
            tvTitle.setText("🛵 مركز دعم مندوبي التوصيل");
            tvDriverType.setText("مندوب توصيل");
            tvDriverType.setBackgroundColor(getColor(R.color.delivery_color));
            ivSupportIcon.setImageResource(R.drawable.ic_delivery_support);
        } else {
            tvTitle.setText("🚖 مركز دعم سائقي التكسي");
            tvDriverType.setText("سائق تكسي");
            tvDriverType.setBackgroundColor(getColor(R.color.taxi_color));
            ivSupportIcon.setImageResource(R.drawable.ic_taxi_support);
        }
    }

    /**
     * A null or empty session value is replaced by placeholder text, so neither label is left
     * blank.
     */
    private void loadDriverInfo() {
        String name = sessionManager.getName();
        String phone = sessionManager.getPhone();

        tvDriverName.setText(name != null && !name.isEmpty() ? name : "لم يتم التعيين");
        tvDriverPhone.setText(phone != null && !phone.isEmpty() ? phone : "رقم غير متوفر");
    }

    private void setupListeners() {
        // Finishing pops this screen and returns to whichever screen launched it.
        btnBack.setOnClickListener(v -> finish());

        cardCall.setOnClickListener(v -> showCallDialog());
        cardWhatsApp.setOnClickListener(v -> openWhatsApp());
        cardEmail.setOnClickListener(v -> sendEmail());
        cardFAQ.setOnClickListener(v -> showFAQDialog());
        cardTerms.setOnClickListener(v -> showTermsDialog());
        cardAbout.setOnClickListener(v -> showAboutDialog());
    }

    /**
     * The number is only dialled after the user confirms. ACTION_DIAL opens the dialer with the
     * number filled in but does not place the call, so no call permission is involved.
     */
    private void showCallDialog() {
        new AlertDialog.Builder(this)
                .setTitle("📞 الاتصال بالدعم")
                .setMessage("رقم الدعم الفني: +15550100100\n\nهل تريد الاتصال الآن؟")
                .setPositiveButton("اتصال", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:+15550100100"));
                    startActivity(intent);
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * ACTION_VIEW on an https link lets any app that handles the link open the chat. If no
     * activity can take the intent, startActivity throws ActivityNotFoundException, which the
     * catch turns into a short toast.
     */
    private void openWhatsApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://wa.me/15550100100"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(SupportActivity.this,
                    "❌ تطبيق واتساب غير مثبت",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmail() {
        // ACTION_SENDTO with a mailto URI limits the targets to email apps. The subject is a fixed
        // prefix followed by the driver name as it is read at this moment.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@helpdesk.example"));
        String driverName = sessionManager.getName();
        intent.putExtra(Intent.EXTRA_SUBJECT, "استفسار من " + driverName);
        intent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

        // Only the launch is guarded; it throws when no installed app handles mailto.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(SupportActivity.this,
                    "❌ لا يوجد تطبيق بريد إلكتروني",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a plain-text template. typeAr follows the same delivery-or-taxi rule, and each
     * session value is concatenated as returned. The block under the inquiry heading is left for
     * the driver to overwrite with their question.
     */
    private String getEmailBody() {
        String typeAr = driverType.equals("delivery") ? "مندوب توصيل" : "سائق تكسي";
        return "مرحباً فريق الدعم،\n\n" +
                "━━━━━━━━━━━━━━━━━━━━\n" +
                "📋 معلومات المرسل:\n" +
                "━━━━━━━━━━━━━━━━━━━━\n" +
                "👤 الاسم: " + sessionManager.getName() + "\n" +
                "🚗 نوع الحساب: " + typeAr + "\n" +
                "📞 رقم الهاتف: " + sessionManager.getPhone() + "\n" +
                "🆔 رقم السائق: " + sessionManager.getDriverId() + "\n\n" +
                "━━━━━━━━━━━━━━━━━━━━\n" +
                "💬 نص الاستفسار:\n" +
                "━━━━━━━━━━━━━━━━━━━━\n\n" +
                "(اكتب استفسارك هنا)\n\n" +
                "\n─────────────────────\n" +
                "تم الإرسال \n" +
                "─────────────────────";
    }

    /**
     * Each type has two parallel arrays: answers[i] belongs to questions[i], so both must keep the
     * same order and length (six each). Each variable is assigned exactly once on either branch,
     * which keeps answers effectively final so the click lambda below can capture it.
     */
    private void showFAQDialog() {
        String[] questions;
        String[] answers;

        if (driverType.equals("delivery")) {
            questions = new String[]{
                    "❓ كيف أقبل طلب توصيل؟",
                    "❓ كيف أؤكد استلام الطلب؟",
                    "❓ كيف أكمل التوصيل؟",
                    "❓ ماذا أفعل إذا تأخر العميل؟",
                    "❓ كيف أتصل بالعميل؟",
                    "❓ ماذا أفعل إذا ألغى العميل الطلب؟"
            };
            answers = new String[]{
                    "📌 اضغط على الطلب من القائمة، ثم اضغط زر 'قبول' لتأكيد استلام الطلب.",
                    "📌 بعد وصولك إلى المتجر وتسلم الطلب، اضغط على زر 'تأكيد الاستلام'.",
                    "📌 بعد توصيل الطلب إلى العميل، اضغط على زر 'إكمال التوصيل' لإنهاء الطلب.",
                    "📌 يمكنك الاتصال بالعميل من خلال زر 'اتصال' في صفحة الطلب للاستفسار.",
                    "📌 في صفحة الطلب، اضغط على زر 'اتصال' بجانب رقم العميل للاتصال به مباشرة.",
                    "📌 إذا ألغى العميل الطلب، سيتغير حالة الطلب تلقائياً ولن يظهر لديك."
            };
        } else {
            questions = new String[]{
                    "❓ كيف أقبل رحلة؟",
                    "❓ كيف أبدأ الرحلة؟",
                    "❓ كيف أكمل الرحلة؟",
                    "❓ ماذا أفعل إذا تأخر العميل؟",
                    "❓ كيف أتصل بالعميل؟",
                    "❓ ماذا أفعل إذا ألغى العميل الرحلة؟"
            };
            answers = new String[]{
                    "📌 اضغط على الرحلة من القائمة، ثم اضغط زر 'قبول' لتأكيد الرحلة.",
                    "📌 بعد وصولك إلى موقع العميل، اضغط على زر 'بدء الرحلة'.",
                    "📌 بعد وصول العميل إلى الوجهة، اضغط على زر 'إكمال الرحلة'.",
                    "📌 يمكنك الاتصال بالعميل من خلال زر 'اتصال' في صفحة الرحلة للاستفسار.",
                    "📌 في صفحة الرحلة، اضغط على زر 'اتصال' بجانب رقم العميل للاتصال به مباشرة.",
                    "📌 إذا ألغى العميل الرحلة، سيتغير حالة الرحلة تلقائياً ولن تظهر لديك."
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("❓ الأسئلة الشائعة")
                .setItems(questions, (dialog, which) -> {
                    // setItems passes the tapped row index as which, and that index is used
                    // directly on answers. For example, tapping the third question gives which = 2
                    // and shows answers[2]. A question added without a matching answer would throw
                    // ArrayIndexOutOfBoundsException here.
                    showAnswerDialog(answers[which]);
                })
                .show();
    }

    /**
     * A single-button information dialog. Passing null as the listener means the button only
     * dismisses it.
     */
    private void showAnswerDialog(String answer) {
        new AlertDialog.Builder(this)
                .setTitle("ℹ️ الإجابة")
                .setMessage(answer)
                .setPositiveButton("حسناً", null)
                .show();
    }

    /**
     * The terms text is fixed and identical for both driver types.
     */
    private void showTermsDialog() {
        String terms = "📜 شروط الاستخدام:\n\n" +
                "1. الالتزام بجميع قوانين المرور أثناء القيادة.\n\n" +
                "2. المحافظة على سمعة التطبيق والتعامل بأخلاق عالية مع العملاء.\n\n" +
                "3. عدم إلغاء الطلبات بعد قبولها إلا لسبب قاهر.\n\n" +
                "4. الالتزام بالوقت المحدد للوصول إلى العميل.\n\n" +
                "5. الحفاظ على نظافة المركبة.\n\n" +
                "6. في حالة وجود أي مشكلة، التواصل مع الدعم الفني فوراً.\n\n" +
                "7. يحق للشركة حظر السائق في حال مخالفة الشروط.";

        new AlertDialog.Builder(this)
                .setTitle("📜 الشروط والأحكام")
                .setMessage(terms)
                .setPositiveButton("موافق", null)
                .show();
    }

    /**
     * The account label is the only part that varies by type; the rest of the text is built from
     * constants.
     */
    private void showAboutDialog() {
        String accountType = driverType.equals("delivery") ? "مندوب توصيل" : "سائق تكسي";
        String about = "📱 تطبيق مشوار\n\n" +
                "━━━━━━━━━━━━━━━━━━━━\n" +
                "🚗 نوع الحساب: " + accountType + "\n" +
                "📌 الإصدار: 1.0.6\n" +
                "📅 تاريخ الإصدار: 2025\n" +
                "━━━━━━━━━━━━━━━━━━━━\n\n" +
                "© 2025 جميع الحقوق محفوظة\n" +
                "Mishwar App";

        new AlertDialog.Builder(this)
                .setTitle("📱 عن التطبيق")
                .setMessage(about)
                .setPositiveButton("حسناً", null)
                .show();
    }
}
