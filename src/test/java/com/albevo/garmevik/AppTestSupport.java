/*
 * Base for the app's Robolectric tests. Before each test it returns the SDK singleton, the BLE
 * service fields and the AppConfig, LockGuard and ActivityStack statics to their starting values,
 * and binds the SDK to this test's Application. After each test it closes every screen opened
 * through open, destroys the BLE service LockStandIn reports and resets the SDK again. In between,
 * tests place locks with lockInRange, seed the paired state with savePaired, open screens with
 * open or opened and advance the main looper with settle.
 */
package com.albevo.garmevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.ble.BleServiceConnection;
import com.garmevik.sdk.core.Garmevik;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.db.PairedDeviceDbHelper;
import g0.ActivityStack;
import g0.AppConfig;
import net.sqlcipher.database.SQLiteDatabase;
import stub.lock.LockStandIn;

/**
 * What the app's tests share: each test starts as a new process would (the app's statics start
 * over on this test's Application), puts stand-in locks in range, saves a paired device as
 * pairing does, lets time pass, opens the screen that was started and draws patterns.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * This test's Application, replaced before each test.
     */
    protected Application app;
    /**
     * The preferences file savePaired writes and tests read back.
     */
    protected SharedPreferences prefs;
    /**
     * Kept newest first, so endProcess closes screens opened over others before the ones under
     * them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("sp_garmevik_api", Context.MODE_PRIVATE);
        Garmevik garmevik = Garmevik.getInstance();
        // The singleton outlives tests in the same JVM, so it is reset and its fields cleared
        // before initialize binds it to the new Application.
        garmevik.reset();
        set(garmevik, "context", null);
        set(garmevik, "listeners", null);
        set(garmevik, "gatt", null);
        garmevik.initialize(app);
        // Statics of the service classes keep their values between tests in one JVM unless cleared
        // here.
        BleServiceConnection.service = null;
        BleService.dataReceived = false;
        BleService.connected = false;
        AppConfig.deviceAddress = "";
        AppConfig.devicePassword = "";
        AppConfig.type = 0;
        AppConfig.connected = false;
        AppConfig.deviceName = "";
        AppConfig.autoLock = true;
        set(Class.forName("g0.LockGuard"), "resumed", null);
        set(Class.forName("g0.LockGuard"), "returnPending", false);
        set(ActivityStack.class, "instance", null);
    }

    @After
    public void endProcess() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        // Checked because a test may end without any BLE service having been made.
        if (LockStandIn.bleService() != null) {
            LockStandIn.bleService().onDestroy();
        }
        Garmevik.getInstance().reset();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // A Class target means a static field of that class, written with a null receiver;
        // otherwise it is an instance field of the target's own class. getDeclaredField does not
        // search superclasses, so a field declared higher up throws NoSuchFieldException.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    /** A stand-in lock in range: "GARMEVIK..." is type 0, "VT_PRO..." type 1, other "VT_..." type 2. */
    protected LockStandIn lockInRange(String name, String address, String pin) {
        return LockStandIn.putInRange(app, name, address, pin);
    }

    /** The lock as pairing leaves it: prefs (address, type) and its row in paired_device_db, with the PIN. */
    protected void savePaired(LockStandIn lock) {
        // commit writes synchronously, so the values are stored before a screen created next reads
        // them; isFirst false marks the first launch as done.
        prefs.edit().putBoolean("isFirst", false).putString("address", lock.address)
                .putInt("type", lock.type()).commit();
        // Opened with the SDK's local key, the same key pairedRow reads it with.
        SQLiteDatabase db = new PairedDeviceDbHelper(app).getWritableDatabase(Garmevik.getInstance().getLocalKey());
        ContentValues values = new ContentValues();
        values.put("mac", lock.address);
        values.put("name", lock.getName());
        values.put("bt_name", lock.getName());
        values.put("password", lock.pin);
        values.put("type", lock.type());
        db.insert("paired_device_db", null, values);
        db.close();
    }

    /** Lets the app's handlers, GATT events and the lock's answers run over some time. */
    protected void settle() {
        // 40 steps of 50 ms advance the main looper by 2 s in all; in short steps, work posted
        // during one step runs before the clock moves on by the next.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens a screen; each is closed after the test, so none of its Timers runs into the next test. */
    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Index 0 keeps the list newest first for endProcess.
        screens.add(0, screen);
        return screen;
    }

    /** Opens the screen that the given one started last, as the system would. */
    protected <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails instead of opening anything when the screen started no activity or a different
        // one; getNextStartedActivity consumes the intent, so a second call sees the next one.
        assertNotNull("expected " + type.getSimpleName() + " to start", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Draws a pattern through the dots (0..8, row by row) of a 3x3 pattern view. */
    protected static void drawPattern(View view, int... dots) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot d lies in column d % 3 and row d / 3, at the centre of its cell: in a 300 by 300
            // view dot 5 is column 2, row 1, so x = 250 and y = 150.
            float x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3;
            float y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3;
            // The first dot is the down event and each later one a move; all events share the same
            // time t.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event repeats the last dot's position; with no dots, dots[-1] throws
        // ArrayIndexOutOfBoundsException.
        float x = (dots[dots.length - 1] % 3 + 0.5f) * view.getWidth() / 3;
        float y = (dots[dots.length - 1] / 3 + 0.5f) * view.getHeight() / 3;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the work the view posted on the main looper run before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
