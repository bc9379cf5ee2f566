package ralnetra.co.ir.newsreader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import newsstub.NewsServer;
import ralnetra.co.ir.newsreader.utils.usermanager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job test runs against a fresh stub news server on the port of the app's baseURL, on a
 * device with an IMEI, a SIM serial and the phone-state permission granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static final String IMEI = "356938035643809";
    protected NewsServer server;
    protected NewsReaderApp app;

    @Before
    public void startServerAndDevice() {
        app = (NewsReaderApp) RuntimeEnvironment.getApplication();
        startServer();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(IMEI);
        shadowOf(telephony).setSimSerialNumber("8998101234567890");
    }

    /** Starts a fresh stub server (state reloaded from stubs/newsdata.json) on the port of baseURL. */
    protected void startServer() {
        server = NewsServer.start(Uri.parse(app.getBaseUrl()).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected final CountDownLatch release = new CountDownLatch(1);
    protected volatile boolean held;

    /** A slow network: the download thread stops at its first log line until release opens. */
    protected void slowNetwork() {
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override public void println(String line) {
                if (Looper.getMainLooper().isCurrentThread() || release.getCount() == 0) return;
                held = true;
                while (release.getCount() > 0) try { release.await(); } catch (InterruptedException e) { }
            }
        };
    }

    @After
    public void fastNetwork() {
        release.countDown();
        ShadowLog.stream = null;
    }

    /** A field of the stub server's state, read by reflection. */
    protected static Object stub(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE);
    }

    /** Stores a device code from the stub, got the way the app gets one (usermanager.setUniqueCode). */
    protected void storeDeviceCode() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        prefs().edit().putString("code14", new usermanager(a).setUniqueCode(a).trim()).commit();
    }

    /** The home screen as after a first run: the mobile number and a device code are stored. */
    protected NewsReaderActivity homeAfterFirstRun() {
        prefs().edit().putString("mobileno", "09121234567").commit();
        storeDeviceCode();
        return Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, while the app's background tasks run on their threads. */
    protected static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A system content provider as far as the app reads it: queries only. */
    protected abstract static class QueryOnlyProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
