package com.galvinix.galvinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galvinix.stubs.Meter;
import com.galvinix.stubs.MeterBlePeer;
import com.galvinix.stubs.MeterUdpServer;
import com.galvinix.stubs.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command's host: runs the app as Android would under Robolectric. It builds the launcher,
 * then each activity the app starts, in turn (results go back to their callers), with the meter
 * stand-in as the Bluetooth LE peer, the maker's-server stand-in, a GPS fix and an orientation
 * sensor. After -Drun.seconds it prints the texts of the screen in front and saves
 * target/screen.png. -Drun.clicks=a,b clicks those views or menu items (resource id names) on the
 * screen in front, one a second; -Drun.udp=PORT serves the meter over UDP too, and puts the QR code
 * of its address where the QR item reads it. The tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    public final Meter meter;
    public final VendorServer server;
    public MeterBlePeer peer;
    /** The activities started and not destroyed, the one in front last; requestCodes beside them. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<Integer> requestCodes = new ArrayList<>();
    /** What the GPS and the orientation sensor report, again and again, once set. */
    Location fix;
    Float azimuth;

    public AppRunner() throws Exception {
        // Sends Log output, the app's error lines included, to standard out.
        if (Boolean.getBoolean("run.log"))
            ShadowLog.stream = System.out;
        meter = Meter.load(new File("stubs"));
        server = VendorServer.start(new File("stubs"));
        Context app = RuntimeEnvironment.getApplication();
        // Granted up front, so the Bluetooth LE and GPS calls do not fail on permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION");
        BluetoothManager bt = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // With the adapter already on, switchBluetooth skips enable().
        shadowOf(bt.getAdapter()).setEnabled(true);
        peer = new MeterBlePeer(meter, bt.getAdapter());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added so that getDefaultSensor in run finds an orientation sensor to report through.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    /** Builds the launcher and shows it. */
    public Activity launch() {
        return start(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class), -1);
    }

    Activity start(Intent intent, int requestCode) {
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Pause the screen in front before the new one comes up, as Android does.
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause();
        stack.add(c);
        // Kept index for index with stack; -1 means no result goes back.
        requestCodes.add(requestCode);
        // Runs create, start and resume, so the new screen is in front and can receive events at
        // once.
        c.setup();
        return c.get();
    }

    public Activity front() {
        // Throws on an empty stack, so callers check it first.
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the app run for ms of real time, as Android would. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even ms of 0 runs one pass.
        do {
            peer.poll();
            Context app = RuntimeEnvironment.getApplication();
            // The same fix and azimuth are resent on every pass, about every 10 ms.
            if (fix != null)
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            if (azimuth != null) {
                SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
                Sensor s = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[]{azimuth, 0, 0}).build());
            }
            // Runs posted work first, so activities started by it are seen below.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next;
            while (!stack.isEmpty() && (next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
                Intent i = next.intent;
                // Only this app's screens are built; any other intent is printed and ignored.
                if (i.getComponent() != null && i.getComponent().getPackageName().equals(front().getPackageName()))
                    start(i, next.requestCode);
                else
                    System.out.println("started outside the app: " + i);
            }
            // Walked from the top down, so removing an entry leaves the lower indexes valid.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (!c.get().isFinishing())
                    continue;
                int requestCode = requestCodes.remove(i);
                stack.remove(i);
                // After the removal, an index equal to the size means the finished screen was in
                // front.
                boolean wasFront = i == stack.size();
                if (wasFront)
                    c.pause();
                c.stop().destroy();
                // Results go to the screen just below; a requestCode below 0, as the launcher's
                // -1, gets none.
                if (i > 0 && requestCode >= 0) {
                    Activity caller = stack.get(i - 1).get();
                    shadowOf(caller).callOnActivityResult(requestCode, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                // Only when the front screen finished does the one below come back to the front.
                if (wasFront && !stack.isEmpty())
                    stack.get(stack.size() - 1).resume();
            }
            // the main looper's clock follows real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the run early, without the rest of ms.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds, at most ms; whether it held. */
    public boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // Checked between 50 ms runs, so the wait can pass ms by up to one step.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            run(50);
        return condition.getAsBoolean();
    }

    /** The GPS reports this place from now on. */
    public void gpsFix(double latitude, double longitude) {
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The time stays at the moment of this call while the fix is resent.
        fix.setTime(System.currentTimeMillis());
    }

    /** The texts shown on the screen in front. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(front().getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<String> out) {
        // Skips invisible and gone views with all their children; texts come in depth-first order.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Clicks the view or the menu item of that resource id name on the screen in front. */
    public void click(String name) {
        Activity a = front();
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        View v = a.findViewById(id);
        if (v != null) {
            v.performClick();
        } else {
            // With no view of that id on screen, the id is looked up as an options menu item.
            a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
        }
        run(50);
    }

    /** Picks position in the spinner of that id on the screen in front, as a user does. */
    public void pick(int spinnerId, int position) {
        ((Spinner) front().findViewById(spinnerId)).setSelection(position);
        // The run lets the selection listener, and whatever it posts, take effect.
        run(50);
    }

    /** The options menu of the screen in front, as its panel builds it. */
    public Menu menu() {
        Activity a = front();
        // Built fresh on each call, so its items are not the ones the screen last showed.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Starts the app and taps the welcome picture: MainActivity in front. */
    public MainActivity main() {
        launch();
        click("idImgWelcome");
        return (MainActivity) front();
    }

    /** Closes every screen, the one in front first, and lets what the app has under way end. */
    public void close() {
        if (stack.isEmpty())
            return;
        while (!stack.isEmpty()) {
            // The short run destroys the finished screen and resumes the next one, before the next
            // finish.
            front().finish();
            run(10);
        }
        // Gives threads the app started time to end before the next test.
        run(500);
    }

    /** A private field of o, as the screen holds it. */
    public static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only o's own class, not inherited fields.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A swipe over the screen in front, from x0 to x1 at height y (window pixels), as quick as a fling. */
    public void swipe(float x0, float x1, float y) {
        Activity a = front();
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Four moves 10 ms apart: from 1000 to 200 they fall at 840, 680, 520 and 360, and UP
        // comes at 50 ms, about 16000 px/s.
        for (int i = 1; i <= 4; i++)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
        run(50);
    }

    /** Puts a QR code of text where CaptureActivity's camera stand-in reads it. */
    public static void qrPicture(String text) throws Exception {
        // One pixel per matrix cell, 300 by 300.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "qr.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void screenshot(File file) throws Exception {
        View root = front().getWindow().getDecorView();
        // The window must be laid out already; a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void run() throws Exception {
        if (Integer.getInteger("run.udp", 0) > 0) {
            MeterUdpServer udp = new MeterUdpServer(meter, Integer.getInteger("run.udp"), "c0ffee");
            udp.start();
            qrPicture(udp.address());
            System.out.println("meter on " + udp.address() + ", its QR code in qr.png");
        }
        launch();
        // Set after launch; from then on every run pass reports this place and an azimuth of 200.
        gpsFix(22.3, 114.2);
        azimuth = 200f;
        for (String name : System.getProperty("run.clicks", "").split(",")) {
            if (name.isEmpty())
                continue;
            // A second of running before each click lets the screen settle.
            run(1000);
            System.out.println("click " + name);
            click(name);
        }
        run(Long.getLong("run.seconds", 8) * 1000);
        System.out.println("== screen in front: " + front().getClass().getSimpleName());
        for (String t : texts())
            System.out.println(t);
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        screenshot(new File("target/screen.png"));
        System.out.println("screenshot: target/screen.png");
    }
}
