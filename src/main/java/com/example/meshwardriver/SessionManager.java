/*
 * Keeps the signed-in driver's session as key/value pairs in one private SharedPreferences file
 * and reads them back with fixed defaults. createSession writes the identity fields and resets
 * balance, rating, trips count and service status. Later update and set methods overwrite single
 * fields, and logout clears every key. All writes go through one shared Editor followed by apply,
 * which updates memory at once and saves to disk in the background. Because each getter has a
 * default, reads before createSession or after logout still return values, such as driver id -1,
 * status "new" and type "taxi".
 */
package com.example.meshwardriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * مدير الجلسات - يحفظ ويدير بيانات تسجيل الدخول
 * Session Manager - Manages user session and authentication
 */
public class SessionManager {

    // ============ Preferences Keys ============
    private static final String PREF_NAME = "MeshwarDriverSession";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_DRIVER_ID = "driver_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_ACCOUNT_STATUS = "account_status";
    private static final String KEY_DRIVER_TYPE = "driver_type";
    private static final String KEY_CAR_CLASS = "car_class";
    private static final String KEY_CAR_MODEL = "car_model";
    private static final String KEY_CAR_NUMBER = "car_number";
    /**
     * Balance and rating are stored as floats, so doubles passed in are narrowed and read back
     * widened.
     */
    private static final String KEY_BALANCE = "balance";
    private static final String KEY_RATING = "rating";
    private static final String KEY_TRIPS_COUNT = "trips_count";
    private static final String KEY_SERVICE_STATUS = "service_status";

    // ============ Variables ============
    private SharedPreferences pref;
    /**
     * Created once in the constructor and reused by every write. Edits collect in it until the
     * next apply.
     */
    private SharedPreferences.Editor editor;

    // ==================== Constructor ====================
    public SessionManager(Context context) {
        // MODE_PRIVATE limits the file to this app. Instances built from any Context use the same
        // file because they use the same name.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    // ==================== Create Session (with driver_type) ====================
    public void createSession(int driverId, String name, String phone, String accountStatus, String driverType) {
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putInt(KEY_DRIVER_ID, driverId);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_PHONE, phone);
        editor.putString(KEY_ACCOUNT_STATUS, accountStatus);
        editor.putString(KEY_DRIVER_TYPE, driverType);
        // Starting a session always resets these stats: balance 0, rating 5.0, trips 0, service
        // on. Car fields are not written here, so earlier car values stay until logout.
        editor.putFloat(KEY_BALANCE, 0.0f);
        editor.putFloat(KEY_RATING, 5.0f);
        editor.putInt(KEY_TRIPS_COUNT, 0);
        editor.putBoolean(KEY_SERVICE_STATUS, true);  // ✅ الطلبات مفعلة بعد التسجيل
        editor.apply();

        Log.d("SessionManager", "Driver session created - ID: " + driverId + ", Type: " + driverType);
    }

    // ==================== Create Session (default driver type) ====================
    public void createSession(int driverId, String name, String phone, String accountStatus) {
        // Callers that don't know the type get "taxi", the same value getDriverType returns when
        // nothing is stored.
        createSession(driverId, name, phone, accountStatus, "taxi");  // Default type
    }

    // ==================== Update Car Info ====================
    public void updateCarInfo(String carClass, String carModel, String carNumber) {
        editor.putString(KEY_CAR_CLASS, carClass);
        editor.putString(KEY_CAR_MODEL, carModel);
        editor.putString(KEY_CAR_NUMBER, carNumber);
        editor.apply();
    }

    // ==================== Update Balance ====================
    public void updateBalance(double newBalance) {
        // Narrowed to float. For example, 1234.56 is stored as the nearest float and may read back
        // as 1234.56005859375.
        editor.putFloat(KEY_BALANCE, (float) newBalance);
        editor.apply();
    }

    // ==================== Set Rating ====================
    public void setRating(double rating) {
        editor.putFloat(KEY_RATING, (float) rating);
        editor.apply();
    }

    // ==================== Set Trips Count ====================
    public void setTripsCount(int tripsCount) {
        // Stored as given, with no range check, so negative counts are kept.
        editor.putInt(KEY_TRIPS_COUNT, tripsCount);
        editor.apply();
    }

    // ==================== Save Service Status ====================
    public void saveServiceStatus(boolean isOnService) {
        editor.putBoolean(KEY_SERVICE_STATUS, isOnService);
        editor.apply();
        Log.d("SessionManager", "Service status saved: " + (isOnService ? "مفعل" : "غير مفعل"));
    }

    // ==================== Get Service Status ====================
    public boolean getServiceStatus() {
        // Defaults to true, matching what createSession writes, so service counts as on unless
        // saveServiceStatus(false) ran.
        return pref.getBoolean(KEY_SERVICE_STATUS, true);  // ✅ الافتراضي: مفعل
    }

    // ==================== Check if Logged In ====================
    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    // ==================== Get Driver ID ====================
    public int getDriverId() {
        // -1 means no id is stored, either before createSession or after logout.
        return pref.getInt(KEY_DRIVER_ID, -1);
    }

    // ==================== Get Driver Name ====================
    public String getName() {
        return pref.getString(KEY_NAME, "");
    }

    // ==================== Get Phone Number ====================
    public String getPhone() {
        return pref.getString(KEY_PHONE, "");
    }

    // ==================== Get Account Status ====================
    public String getAccountStatus() {
        // "new" is also the status RejectedActivity writes on retry, so absent and reset look the
        // same.
        return pref.getString(KEY_ACCOUNT_STATUS, "new");
    }

    // ==================== Get Driver Type ====================
    public String getDriverType() {
        return pref.getString(KEY_DRIVER_TYPE, "taxi");
    }

    // ==================== Get Balance ====================
    public double getBalance() {
        return pref.getFloat(KEY_BALANCE, 0.0f);
    }

    // ==================== Get Rating ====================
    public double getRating() {
        return pref.getFloat(KEY_RATING, 5.0f);
    }

    // ==================== Get Trips Count ====================
    public int getTripsCount() {
        return pref.getInt(KEY_TRIPS_COUNT, 0);
    }

    // ==================== Get Car Class ====================
    public String getCarClass() {
        // "economy" is returned until updateCarInfo stores a class.
        return pref.getString(KEY_CAR_CLASS, "economy");
    }

    // ==================== Get Car Model ====================
    public String getCarModel() {
        return pref.getString(KEY_CAR_MODEL, "");
    }

    // ==================== Get Car Number ====================
    public String getCarNumber() {
        return pref.getString(KEY_CAR_NUMBER, "");
    }

    // ==================== Check if Taxi Driver ====================
    public boolean isTaxiDriver() {
        // Exact, case-sensitive match. Any stored type other than "taxi" or "delivery" makes both
        // this and isDeliveryDriver false.
        return getDriverType().equals("taxi");
    }

    // ==================== Check if Delivery Driver ====================
    public boolean isDeliveryDriver() {
        return getDriverType().equals("delivery");
    }

    // ==================== Update Account Status ====================
    public void updateAccountStatus(String newStatus) {
        editor.putString(KEY_ACCOUNT_STATUS, newStatus);
        editor.apply();
    }

    // ==================== Logout (Clear Session) ====================
    public void logout() {
        // Removes all keys, including car info and service status. Every getter then returns its
        // default, and isLoggedIn returns false.
        editor.clear();
        editor.apply();
    }

    // ==================== Debug: Print All Data ====================
    public void printAllData() {
        // Reads through the getters, so absent keys are logged as their defaults rather than as
        // missing.
        Log.d("SessionManager", "=== Driver Session Data ===");
        Log.d("SessionManager", "isLoggedIn: " + isLoggedIn());
        Log.d("SessionManager", "DriverId: " + getDriverId());
        Log.d("SessionManager", "Name: " + getName());
        Log.d("SessionManager", "Phone: " + getPhone());
        Log.d("SessionManager", "AccountStatus: " + getAccountStatus());
        Log.d("SessionManager", "DriverType: " + getDriverType());
        Log.d("SessionManager", "Balance: " + getBalance());
        Log.d("SessionManager", "Rating: " + getRating());
        Log.d("SessionManager", "TripsCount: " + getTripsCount());
        Log.d("SessionManager", "CarClass: " + getCarClass());
        Log.d("SessionManager", "CarModel: " + getCarModel());
        Log.d("SessionManager", "CarNumber: " + getCarNumber());
        Log.d("SessionManager", "ServiceStatus: " + (getServiceStatus() ? "مفعل" : "غير مفعل"));
    }
}
