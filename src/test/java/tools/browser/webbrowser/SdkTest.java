/*
 * Drives the app's start under Robolectric against a local MockWebServer, and checks the rate
 * prompt, the SDK's promote and install posts, and what the SDK stores from their replies. A
 * static dispatcher records every request in a per-path queue and answers from a per-path reply
 * map. Tests set replies with reply(), block in take() until a post arrives, then call settle() to
 * wait for the OkHttp threads before reading the SDK's prefs. newProcess runs before the class and
 * after each test, so each test starts with a new server, no recorded posts, the default replies
 * and cleared Storage statics.
 */
package tools.browser.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.bratelio.sdk.BrateLio;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The rate prompt and the SDK's promote and install reports, from the app's
 * start. Each test gets its own local SDK server, made before Robolectric creates the test's
 * Application (whose onCreate starts the SDK). Unless a test sets other replies it answers
 * /promote with HTTP 500 and /install with {"status":500}.
 */
public class SdkTest extends BrowserTestBase {
    /**
     * Promote reply with two items, one setting ad_interval_time to 60, so tests can tell a stored
     * reply from the caller's default of 180.
     */
    private static final String REPLY =
            "{\"items\":[{\"name\":\"k\",\"value\":\"v\"},{\"name\":\"ad_interval_time\",\"value\":\"60\"}],\"config\":{\"theme\":\"dark\"},\"logEnabled\":true}";
    /**
     * Maps each path to its reply and is read on the server's dispatcher threads, hence the
     * concurrent map; a path with no entry gets 404.
     */
    private static final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Holds the requests received for each path in arrival order; take() and poll() remove them,
     * so each post is asserted once.
     */
    private static final Map<String, BlockingQueue<RecordedRequest>> posted = new ConcurrentHashMap<>();
    private static MockWebServer server;

    /**
     * Readies the next test's process: a fresh server, and the SDK's Storage statics dropped. Robolectric
     * makes a new Application per test in one JVM, but Storage keeps the prefs of the Application that
     * first used it; a real new process starts without them.
     */
    @BeforeClass
    public static void newProcess() throws Exception {
        // On the first call there is no server yet; later calls from nextProcess shut down the
        // previous test's server and free its port.
        if (server != null)
            server.shutdown();
        // Clears both static fields by reflection so the next Application's first use loads its
        // own prefs; a renamed field makes this throw.
        for (String name : new String[] {"prefs", "store"}) {
            Field field = Class.forName("com.bratelio.sdk.Storage").getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Drops leftovers such as an /install post a test never took, so the next test's take()
        // sees only its own posts.
        posted.clear();
        // An /install reply with HTTP 200 but status 500 in the body; the tests show the SDK then
        // leaves its sent flag unset.
        reply("/promote", 500, "");
        reply("/install", 200, "{\"status\":500}");
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Records the request before answering, so a test blocked in take() wakes even
                // when the reply is 404.
                posted(request.getPath()).add(request);
                return replies.getOrDefault(request.getPath(), new MockResponse().setResponseCode(404));
            }
        });
        // Port 0 lets the system pick a free port, and the property must be set before the test's
        // Application starts the SDK.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("bratelio.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void nextProcess() throws Exception {
        // The reset after the last test leaves a server running, which stopServer shuts down.
        newProcess();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
        // Restores the base class's value for test classes that run later in the same JVM.
        System.setProperty("bratelio.server", NO_SERVER);
    }

    // ---- rate prompt ----

    @Test
    public void tenthLaunchAsksForARatingAndFiveStarsOpenTheStorePage() throws Exception {
        // A handler for the store scheme lets the five-star choice start an activity.
        installApp(Intent.ACTION_VIEW, "market");
        // Stores a launch count of 10 so that the following launch shows the rate dialog.
        launches(10);
        launch();
        pick(5);
        // Picking a star closes the dialog.
        assertNull(rateDialog());
        assertEquals("market://details?id=tools.browser.webbrowser",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // any choice stops the prompt
        launches(20);
        // No dialog appears at count 20 once a star has been picked.
        restart();
        assertNull(rateDialog());
    }

    @Test
    public void closingWithoutAPickWaitsForLaunch20AndFewerStarsAskForFeedbackByMail() throws Exception {
        // A mail handler lets the low-rating path's SENDTO intent resolve.
        installApp(Intent.ACTION_SENDTO, "mailto");
        launches(10);
        launch();
        // Cancelling is not a pick: nothing is started, and the dialog does not come back on the
        // next start at count 10.
        rateDialog().cancel();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        restart();
        assertNull(rateDialog());
        launches(20);
        restart();
        // Three stars, fewer than five, start a feedback mail instead of the store page.
        pick(3);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals("Scanner Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Once a star has been picked, count 30 shows no dialog either.
        launches(30);
        restart();
        assertNull(rateDialog());
    }

    // ---- promote ----

    @Test
    public void startPostsTheAppDetailsAndStoresThePromoteReply() throws Exception {
        launch();
        // form() decodes the url-encoded body of this start's first /promote post.
        Map<String, String> form = form(take("/promote"));
        // Waits for the failed reply to be handled before reading stored values.
        settle();
        assertEquals("tools.browser.webbrowser", form.get("packagename"));
        assertEquals("2.0", form.get("appversion"));
        assertEquals("2.0.6", form.get("sdkversion"));
        assertEquals(sdkPrefs().getString("uuid", null), form.get("uuid"));
        // The promote reply was HTTP 500, so nothing is stored and the caller's default comes
        // back.
        assertEquals("180", BrateLio.getConfig(activity, "ad_interval_time", "180"));

        // Each request reads the reply map, so a change made before restart() applies to the next
        // start.
        reply("/promote", 200, REPLY);
        restart();
        // The next start reuses the stored uuid.
        assertEquals(form.get("uuid"), form(take("/promote")).get("uuid"));
        settle();
        assertEquals("60", BrateLio.getConfig(activity, "ad_interval_time", "180"));
        assertEquals("v", BrateLio.getConfig(activity, "k", "def"));
    }

    // ---- install referrer ----

    @Test
    public void installReferrerIsReportedUntilTheServerAnswersStatus200() throws Exception {
        launch();
        take("/promote");
        Map<String, String> report = form(take("/install"));
        settle();
        assertEquals("API_not_available", report.get("referrerurl"));
        assertEquals("tools.browser.webbrowser", report.get("packagename"));
        assertEquals("API_not_available", sdkPrefs().getString("install_referrer_url", null));
        // The body's status, not the HTTP code, decides whether the sent flag is set.
        assertFalse(sent()); // HTTP 200 with {"status":500}

        reply("/install", 200, "{\"status\":200}");
        restart();
        take("/promote");
        // The flag is still unset, so this start reports the referrer again.
        assertEquals("API_not_available", form(take("/install")).get("referrerurl"));
        settle();
        assertTrue(sent());

        restart();
        take("/promote");
        settle();
        // Once the report is sent, a later start posts no /install; the poll gives it 300 ms to
        // appear.
        assertNull(posted("/install").poll(300, TimeUnit.MILLISECONDS));
    }

    // ---- the SDK's error paths ----

    @Test
    public void failedOrMalformedRepliesChangeNothingStored() throws Exception {
        launch();
        // The first start gets the default failing replies, so nothing is stored before REPLY is
        // served.
        serve();
        reply("/promote", 200, REPLY);
        restart();
        serve();
        // Same shape as REPLY but with interval 5 and item value w, so any store of it would show
        // in the checks.
        String other = REPLY.replace("60", "5").replace("\"v\"", "\"w\"");
        // Bodies that would be accepted, sent with HTTP 500.
        reply("/promote", 500, other);
        reply("/install", 500, "{\"status\":200}");
        restart();
        // the new start's MainActivity reads the stored item before its own reply comes
        List<ShadowLog.LogItem> read = ShadowLog.getLogsForTag("interval");
        // MainActivity logs under the tag interval, and the last entry comes from this start, read
        // before its reply is handled.
        assertEquals("60", read.get(read.size() - 1).msg);
        serve();
        assertStoredUnchanged();

        // Cutting off the final brace makes the body malformed JSON while the HTTP code is 200.
        reply("/promote", 200, other.substring(0, other.length() - 1));
        reply("/install", 200, "{\"status\":200");
        restart();
        serve();
        assertStoredUnchanged();
    }

    /**
     * Values from the REPLY stored two starts earlier, and the install flag still unset.
     */
    private void assertStoredUnchanged() {
        assertEquals("60", BrateLio.getConfig(activity, "ad_interval_time", "180"));
        assertEquals("v", BrateLio.getConfig(activity, "k", "def"));
        assertFalse(sent());
    }

    // ---- helpers ----

    /** A later start of the app: its Application starts again (and the SDK with it), then MainActivity. */
    private void restart() {
        controller.pause().stop().destroy();
        // Runs onCreate again on the same Application object, which starts the SDK again and makes
        // it post /promote and /install once more.
        activity.getApplication().onCreate();
        launch();
    }

    /**
     * Writes the app's launch counter with commit(), so it is on disk before the next launch reads
     * it.
     */
    private static void launches(int count) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.pref_file_name), 0).edit()
                .putInt(RuntimeEnvironment.getApplication().getString(R.string.pref_key_app_launch_time), count).commit();
    }

    /** Another app on the device that handles this action for this scheme. */
    private static void installApp(String action, String scheme) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName("other." + scheme, "other." + scheme + ".Main");
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // An implicit activity start only resolves to filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(app, filter);
    }

    private static Dialog rateDialog() {
        // The latest dialog may already be dismissed, so only one that is showing counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The user taps the given star of the shown rate dialog. */
    private static void pick(int stars) {
        assertNotNull("no rate dialog", rateDialog());
        RatingBar bar = find(rateDialog().getWindow().getDecorView());
        // Touches just left of the chosen star's right edge: with a width of 250 and no padding, 5
        // stars gives 250 × 4.8 / 5 = 240.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.2f) / 5;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Runs posted work so the pick's effects, the dismissed dialog and the started activity,
        // can be seen.
        idle();
    }

    /**
     * Searches the view tree depth-first and returns the first RatingBar, or null if there is
     * none.
     */
    private static RatingBar find(View view) {
        if (view instanceof RatingBar)
            return (RatingBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RatingBar bar = find(((ViewGroup) view).getChildAt(i));
            if (bar != null)
                return bar;
        }
        return null;
    }

    private static void reply(String path, int code, String body) {
        replies.put(path, new MockResponse().setResponseCode(code).setBody(body));
    }

    private static BlockingQueue<RecordedRequest> posted(String path) {
        // Whichever side asks first creates the queue, the dispatcher or a waiting test, so
        // neither misses the other's requests.
        return posted.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    private static RecordedRequest take(String path) throws InterruptedException {
        // Waits up to 10 seconds, then fails with the path in the message.
        RecordedRequest request = posted(path).poll(10, TimeUnit.SECONDS);
        assertNotNull(path + " not posted", request);
        return request;
    }

    /** Takes the promote and install posts of one start and waits for their replies to be handled. */
    private static void serve() throws InterruptedException {
        take("/promote");
        take("/install");
        settle();
    }

    /** Waits until the SDK's OkHttp calls to this server (named after it while they run) are done. */
    private static void settle() throws InterruptedException {
        // OkHttp names a call's thread after the target URL while the call runs; this checks every
        // 50 ms for up to 200 rounds, 10 seconds, then returns even if such threads remain.
        String name = "OkHttp http://127.0.0.1:" + server.getPort() + "/";
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith(name)); i++)
            Thread.sleep(50);
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            // The limit of 2 keeps any further '=' inside the value, and a pair without '=' maps
            // to an empty string.
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return form;
    }

    private SharedPreferences sdkPrefs() {
        return activity.getSharedPreferences("bratelio_preferences", 0);
    }

    private boolean sent() {
        // The SDK sets this flag once the install report is accepted.
        return sdkPrefs().getBoolean("install_referrer_sended", false);
    }
}
