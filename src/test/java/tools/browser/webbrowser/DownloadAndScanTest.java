/*
 * Robolectric tests that drive the browser activity through page downloads, the downloads screen,
 * image long-press saving, saving a page as MHT and QR scanning, against a local MockWebServer.
 * The @Before step sets the server's routes, clears the FileProvider root cache, launches the
 * activity, registers free storage, grants permissions and creates the download service; tests
 * depend on that order. Each test fires an event and then polls with waitFor, which runs the main
 * looper while the download library works on other threads. Results are checked on disk in the
 * external Download folder and in LitePal DownloadFile rows, which row looks up by file name.
 */
package tools.browser.webbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.yanzhenjie.permission.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import tools.browser.webbrowser.models.DownloadFile;

/**
 * Registers ArchivingWebView for every test here, so each WebView the activity creates gets the
 * archive-writing saveWebArchive below.
 */
@Config(shadows = DownloadAndScanTest.ArchivingWebView.class)
public class DownloadAndScanTest extends BrowserTestBase {
    /** The host's part of saveWebArchive (Robolectric's WebView drops it): write the file, call back. */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        @Implementation
        protected void saveWebArchive(String name, boolean autoname, ValueCallback<String> callback) throws Exception {
            // Files.write does not create folders, so the Download directory is created first, or
            // the first save into it would throw.
            new File(name).getParentFile().mkdirs();
            // The written content is exactly 25 bytes: 17 for the header line, 4 for the two CRLFs
            // and 4 for "page". This is the "25B" the downloads screen shows for a saved page.
            Files.write(new File(name).toPath(), "MIME-Version: 1.0\r\n\r\npage".getBytes());
            // The callback gets the requested path back unchanged, so the app records the file it
            // asked for.
            callback.onReceiveValue(name);
        }
    }

    /**
     * 65536 bytes, shown as "64.00KB". Throttled at 2048 bytes per 100 ms, a full body takes about
     * 3.2 seconds to send, which leaves time to pause it.
     */
    private static final int SLOW = 64 * 1024;
    private final MockWebServer server = new MockWebServer();
    /**
     * Counts /slow.bin requests so that only the first one gets the two-second header delay.
     */
    private final AtomicInteger slowCalls = new AtomicInteger();
    /**
     * Where the tests expect finished downloads, and where read and the file-existence checks
     * look.
     */
    private final File downloads = new File(Environment.getExternalStorageDirectory(), "Download");

    @Before
    public void start() throws Exception {
        // Routes by path prefix. Each body's byte count is what the size column shows, for example
        // "hello bytes" gives 11B and "PK apk" gives 6B.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String path = r.getPath();
                if (path.startsWith("/report"))
                    return body("text/plain", "hello bytes").setHeader("Content-Disposition", "attachment; filename=\"report.txt\"");
                // A chunked body sends no Content-Length, so a download from this path has no
                // known size ("Unknown size").
                if (path.startsWith("/files/"))
                    return new MockResponse().setChunkedBody("zip", 2);
                if (path.startsWith("/app.apk"))
                    return body("application/vnd.android.package-archive", "PK apk");
                if (path.startsWith("/pic.jpg"))
                    return body("image/jpeg", "jpeg");
                // Any other path, such as /gone.bin, gets a 404, and the tests expect that
                // download to end in the failed state.
                if (!path.startsWith("/slow.bin"))
                    return new MockResponse().setResponseCode(404);
                // honours Range (the library's trial request and its resume); the first answer comes late
                String range = r.getHeader("Range");
                // "bytes=1000-" becomes "1000-" after the six-character prefix. Splitting with
                // limit -1 keeps the trailing empty part, giving ["1000", ""]. With no Range
                // header the full range starting at 0 is used.
                String[] ab = range == null ? new String[]{"0", ""} : range.substring(6).split("-", -1);
                // An open end defaults to the last byte: from 1000, to is 65535, and the body is
                // 64536 zero bytes.
                int from = Integer.parseInt(ab[0]), to = ab[1].isEmpty() ? SLOW - 1 : Integer.parseInt(ab[1]);
                MockResponse res = new MockResponse().setBody(new Buffer().write(new byte[to - from + 1]))
                        .throttleBody(2048, 100, TimeUnit.MILLISECONDS);
                // A ranged answer is a 206 whose Content-Range states the total of 65536, so a
                // resumed download can tell how much is left.
                if (range != null)
                    res.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + SLOW);
                // Only the very first /slow.bin answer is held back. A resume after a pause is
                // answered without delay.
                return slowCalls.getAndIncrement() == 0 ? res.setHeadersDelay(2, TimeUnit.SECONDS) : res;
            }
        });
        // Port 0 lets the server pick a free port on loopback, so server.url builds every address
        // from it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // a fresh app process: AndPermission's FileProvider caches its roots (another test's storage dir)
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        launch();
        // the device's part: storage with free space (Robolectric reports none), permissions granted
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Creates and starts the download library's in-process service under Robolectric, so the
        // downloads that tests start have a service to run in.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() throws Exception {
        // The activity is taken through its whole lifecycle before the server goes down.
        controller.pause().stop().destroy();
        server.shutdown();
    }

    @Test
    public void downloadFromPageSavesTheFileIntoDownloads() throws Exception {
        openPage("Page");
        // With no disposition, MIME type or length given, the name and size in the dialog
        // ("report.txt", 11B) can only come from the server's reply.
        View dialog = downloadEvent("/report", "", "", 0);
        assertEquals("report.txt", text(dialog, R.id.dl_confirm_name));
        assertEquals("11B", text(dialog, R.id.dl_confirm_size));
        confirm(dialog, "report.txt");
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertEquals("hello bytes", read("report.txt"));
        // The stored size matches the 11 bytes that were sent.
        assertEquals(11, row("report.txt").getFileSize());
    }

    @Test
    public void downloadEventTakesNameAndSizeFromDispositionOrUrl() throws Exception {
        openPage("Page");
        // 1536 × 1024 = 1572864 bytes, which is 1536 KB or 1.5 × 1024 KB, hence "1.50MB". The
        // quoted filename keeps its space.
        View dialog = downloadEvent("/big.pdf", "attachment; filename=\"a b.pdf\"", "application/pdf", 1536 * 1024);
        assertEquals("a b.pdf", text(dialog, R.id.dl_confirm_name));
        assertEquals("1.50MB", text(dialog, R.id.dl_confirm_size));
        // Cancelling removes the confirm fragment and creates no row.
        click(dialog.findViewById(R.id.dl_confirm_cancel));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dl_confirm"));
        assertTrue(LitePal.findAll(DownloadFile.class).isEmpty());

        // no Content-Disposition: a header request; its reply has no name (URL's) and no length
        dialog = downloadEvent("/files/some%20file.zip?x=1", "", "", 0);
        // The name comes from the URL's last segment, percent-decoded, with the query dropped.
        assertEquals("some file.zip", text(dialog, R.id.dl_confirm_name));
        assertEquals("Unknown size", text(dialog, R.id.dl_confirm_size));
    }

    @Test
    public void downloadsScreenShowsRowsAndOpensCompletedFilesByType() throws Exception {
        openPage("My Page");
        confirm(downloadEvent("/report", "", "", 0), "report.txt");
        confirm(downloadEvent("/app.apk", "", "", 0), "app.apk");
        // The toolbox entry that saves the shown page as MHT adds a third row, the newest.
        menu(8, 1);
        // Opens the downloads screen.
        menu(2);
        RecyclerView list = activity.findViewById(R.id.dl_list);
        // newest first
        assertRow(item(list, 0), "My Page.mht", "25B", "Open", R.drawable.ic_dl_webpage);
        assertRow(item(list, 1), "app.apk", "6B", "Open", R.drawable.ic_dl_apk);
        assertRow(item(list, 2), "report.txt", "11B", "Open", R.drawable.ic_dl_doc);

        // A finished text file opens in an outside viewer with its stored MIME type.
        click(item(list, 2).findViewById(R.id.dl_operate_btn));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        assertEquals("report.txt", viewer.getData().getLastPathSegment());
        // the user lets the app install packages
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click(item(list, 1).findViewById(R.id.dl_operate_btn));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // A saved page is not handed to another app: the downloads screen closes and the MHT loads
        // in the browser's own web view.
        click(item(list, 0).findViewById(R.id.dl_operate_btn));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("download_fragment"));
        assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("/Download/My Page.mht"));
    }

    @Test
    public void selectionDeletesCheckedRowsWithFilesAndClearAllEmptiesTheList() throws Exception {
        openPage("Page");
        confirm(downloadEvent("/report", "", "", 0), "report.txt");
        confirm(downloadEvent("/app.apk", "", "", 0), "app.apk");
        menu(2);
        RecyclerView list = activity.findViewById(R.id.dl_list);
        TextView title = activity.findViewById(R.id.common_toolbar_title);
        // A long press enters selection mode. All rows show checkboxes, and the title counts
        // checked rows.
        item(list, 0).performLongClick();
        assertEquals(View.VISIBLE, item(list, 1).findViewById(R.id.dl_item_checkbox).getVisibility());
        assertEquals("None selected", title.getText().toString());
        // Clearing with nothing checked only shows a toast. Both rows stay.
        clear(false);
        assertEquals("Select at least one item", ShadowToast.getTextOfLatestToast());
        assertEquals(2, LitePal.findAll(DownloadFile.class).size());

        // back leaves selection mode and its title
        item(list, 0).performLongClick();
        activity.onBackPressed();
        idle();
        assertEquals("Downloads", title.getText().toString());
        assertEquals(View.GONE, item(list, 0).findViewById(R.id.dl_item_checkbox).getVisibility());

        item(list, 0).performLongClick();
        // Row 0 is app.apk, the newest download.
        click(item(list, 0).findViewById(R.id.dl_item_checkbox));
        assertEquals("1 selected", title.getText().toString());
        // the checked row recycled for the other file and back keeps its check alone
        rebind(list, 0, 1);
        rebind(list, 0, 0);
        assertEquals("1 selected", title.getText().toString());
        clear(false);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // the option to delete the files was not ticked
        assertTrue(new File(downloads, "app.apk").exists());
        assertEquals("report.txt", LitePal.findAll(DownloadFile.class).get(0).getFileName());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Downloads", title.getText().toString());

        // With nothing checked after the delete, clear removes every remaining row and, with the
        // option ticked, its file.
        clear(true);
        assertTrue(LitePal.findAll(DownloadFile.class).isEmpty());
        assertFalse(new File(downloads, "report.txt").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_item_layout).getVisibility());

        // a tick that was cancelled does not carry over to the next clear dialog: the file stays
        activity.onBackPressed();
        confirm(downloadEvent("/report", "", "", 0), "report.txt");
        menu(2);
        click(activity.findViewById(R.id.dl_clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        // A fresh dialog must start unticked, so this clear keeps report.txt on disk.
        clear(false);
        assertTrue(LitePal.findAll(DownloadFile.class).isEmpty());
        assertTrue(new File(downloads, "report.txt").exists());
    }

    @Test
    public void downloadRowFollowsTheListenerAndItsButtonPausesResumesAndOpens() throws Exception {
        openPage("Page");
        // /gone.bin gets a 404. The tests pair status 4 with the "Failed" label.
        click(downloadEvent("/gone.bin", "attachment; filename=gone.bin", "text/plain", 5).findViewById(R.id.dl_confirm_download));
        waitFor(() -> row("gone.bin").getStatus() == 4);
        // a MIME type with no known extension, as servers often send
        View dialog = downloadEvent("/slow.bin", "attachment; filename=slow.bin", "application/force-download", SLOW);
        click(dialog.findViewById(R.id.dl_confirm_download));
        // The server holds the first answer for two seconds, so the row is seen here while still
        // pending (status 0).
        waitFor(() -> row("slow.bin").getStatus() == 0);
        menu(2);
        RecyclerView list = activity.findViewById(R.id.dl_list);
        assertRow(item(list, 0), "slow.bin", "64.00KB", "Pending", R.drawable.dl_unknown);
        assertEquals("Failed", text(item(list, 1), R.id.dl_operate_btn));
        // Tapping a failed row's button leaves it failed.
        click(item(list, 1).findViewById(R.id.dl_operate_btn));
        assertEquals(4, row("gone.bin").getStatus());

        waitFor(() -> "Downloading".equals(text(item(list, 0), R.id.dl_operate_btn)));
        // While downloading, the button pauses.
        click(item(list, 0).findViewById(R.id.dl_operate_btn));
        // progress messages already on their way may land before the library's paused callback
        BooleanSupplier paused = () -> "Paused".equals(text(item(list, 0), R.id.dl_operate_btn)) && row("slow.bin").getStatus() == 3;
        waitFor(paused);
        // Waits past any late progress messages that could still set the label, then checks that
        // the paused state holds.
        Thread.sleep(500);
        waitFor(paused);
        // Pausing mid-transfer leaves fewer than 65536 bytes saved.
        assertTrue(row("slow.bin").getSavedSize() < SLOW);
        // Resuming sends a Range request. It is not the first /slow.bin call, so it is answered at
        // once and completes the file.
        click(item(list, 0).findViewById(R.id.dl_operate_btn));
        waitFor(() -> "Open".equals(text(item(list, 0), R.id.dl_operate_btn)));
        assertEquals(2, row("slow.bin").getStatus());
        assertEquals(SLOW, new File(downloads, "slow.bin").length());
        click(item(list, 0).findViewById(R.id.dl_operate_btn));
        // Opening uses the MIME type from the download event even though it maps to no extension.
        assertEquals("application/force-download", shadowOf(activity).getNextStartedActivity().getType());
    }

    // rule: a download started while the (empty) downloads screen is open shows there at once
    @Test
    public void anEmptyDownloadsScreenListsADownloadStartedWhileItIsOpen() throws Exception {
        openPage("Page");
        menu(2);
        RecyclerView list = activity.findViewById(R.id.dl_list);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_item_layout).getVisibility());
        // the server holds its first answer back, so only the new row's own message can show it
        click(downloadEvent("/slow.bin", "attachment; filename=slow.bin", "text/plain", SLOW).findViewById(R.id.dl_confirm_download));
        assertEquals(View.GONE, activity.findViewById(R.id.no_item_layout).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("slow.bin", text(item(list, 0), R.id.file_name));
        waitFor(() -> "Open".equals(text(item(list, 0), R.id.dl_operate_btn)) && row("slow.bin").getStatus() == 2);
    }

    @Test
    public void longPressOnAnImageViewsOrSavesIt() throws Exception {
        openPage("Page");
        WebView web = webView();
        String img = server.url("/pic.jpg").toString();
        // the host's part: a touch-down, the hit test result, the long press (Robolectric's WebView drops it)
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // A long press on a link returns false and shows no popup.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/"));
        assertFalse(shadowOf(web).getOnLongClickListener().onLongClick(web));
        assertNull(popup());

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, img));
        // "View image" loads the image URL in the tab and dismisses the popup.
        click(popupItem(web, R.id.popup_view_img));
        assertEquals(img, shadowOf(web).getLastLoadedUrl());
        assertFalse(popup().isShowing());

        // "Save image" downloads without a confirm dialog. The name and the "jpg" type come from
        // the URL.
        click(popupItem(web, R.id.popup_save_img));
        waitFor(() -> row("pic.jpg").getStatus() == 2);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertEquals("jpg", row("pic.jpg").getFileType());
        assertEquals("jpeg", read("pic.jpg"));
    }

    @Test
    public void toolboxSavesTheShownPageAsMht() throws Exception {
        // On the home page, with no page shown, the save entry adds no row.
        menu(8, 1);
        assertTrue(LitePal.findAll(DownloadFile.class).isEmpty());
        openPage("My Page");
        menu(8, 1);
        DownloadFile saved = row("My Page.mht");
        assertEquals(2, saved.getStatus());
        assertEquals("mht", saved.getFileType());
        // The stored size is the written file's length, 25 bytes from ArchivingWebView.
        assertEquals(new File(downloads, "My Page.mht").length(), saved.getFileSize());
        assertEquals(server.url("/page").toString(), saved.getUrl());
        assertEquals("Page saved to Downloads", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanOpensTheUrlOfAQrImageOrSearchesItsText() throws Exception {
        click(tabView(R.id.qrcode_scan));
        // A decoded URL is loaded as is.
        scan("https://example.com/qr");
        assertEquals("https://example.com/qr", shadowOf(webView()).getLastLoadedUrl());
        // Opens the scanner again from the toolbox.
        menu(8, 3);
        scan("hello qr");
        // Text that is not a URL becomes a query on this search address, with the space encoded as
        // %20.
        assertEquals("https://www.google.com/m/products?q=hello%20qr", shadowOf(webView()).getLastLoadedUrl());
        // an image with no code in it opens nothing
        menu(8, 3);
        // A null text gives a blank image, and the last loaded URL must stay unchanged.
        scan(null);
        assertEquals("https://www.google.com/m/products?q=hello%20qr", shadowOf(webView()).getLastLoadedUrl());
    }

    /** ScanActivity (started for result) picks a gallery image holding text as a QR code (null: no code); its result goes back to the tab. */
    private void scan(String text) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // setup takes ScanActivity to resumed, using the intent the browser started it with.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        click(scan.findViewById(R.id.gallery));
        waitFor(() -> shadowOf(scan).peekNextStartedActivityForResult() != null);
        IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // BitMatrix(200) is a 200×200 matrix with no bits set, which gives an all-white image.
        // Otherwise the text is encoded at 200×200.
        BitMatrix m = text == null ? new BitMatrix(200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                bitmap.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        File png = new File(activity.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the decoder sees exactly these pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers ScanActivity's gallery pick with the file URI of the image, as a picker would.
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // ScanActivity finishes once it has handled the picked image.
        waitFor(scan::isFinishing);
        // Hands ScanActivity's result code and intent to the browser activity's pending request.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idle();
    }

    private static MockResponse body(String type, String body) {
        return new MockResponse().setHeader("Content-Type", type).setBody(body);
    }

    private void openPage(String title) {
        open(server.url("/page").toString(), title);
    }

    /** The page's download event; returns the confirm dialog's view. */
    private View downloadEvent(String path, String disposition, String mime, long length) throws Exception {
        // Calls the web view's download listener directly, as the page would, with a fixed
        // user-agent string.
        shadowOf(webView()).getDownloadListener().onDownloadStart(server.url(path).toString(), "ua", disposition, mime, length);
        // The dialog can appear only after a header request to the server, so this polls instead
        // of idling once.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dl_confirm") != null);
        // Runs pending main-thread work so the dialog's view exists before it is returned.
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dl_confirm")).getView();
    }

    private void confirm(View dialog, String name) throws Exception {
        click(dialog.findViewById(R.id.dl_confirm_download));
        // Waits for status 2, the finished state that the list shows as "Open".
        waitFor(() -> row(name).getStatus() == 2);
    }

    private View popupItem(WebView web, int id) {
        // Each call fires the long press again, so the popup reflects the hit-test result set just
        // before.
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        assertTrue(popup().isShowing());
        return popup().getContentView().findViewById(id);
    }

    /** The downloads screen's clear button, confirmed (optionally ticking "also delete the files"). */
    private void clear(boolean withFiles) {
        click(activity.findViewById(R.id.dl_clear));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (withFiles)
            dialog.getListView().performItemClick(null, 0, 0);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static View item(RecyclerView list, int position) {
        // Runs pending layout so the holder for the position is bound. Otherwise the lookup would
        // return null.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(View item, String name, String size, String label, int icon) {
        assertEquals(name, text(item, R.id.file_name));
        assertEquals(size, text(item, R.id.file_size));
        assertEquals(label, text(item, R.id.dl_operate_btn));
        assertEquals(icon, iconOf(item.findViewById(R.id.file_type_img)));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(downloads, name).toPath()), "UTF-8");
    }

    private DownloadFile row(String name) {
        List<DownloadFile> rows = LitePal.where("filename=?", name).find(DownloadFile.class);
        // A missing row yields a blank DownloadFile instead of null, so waitFor conditions can
        // poll before the row exists.
        return rows.isEmpty() ? new DownloadFile() : rows.get(0);
    }

    /** Runs the main looper (the library posts delayed messages) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 15 seconds of real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper 50 ms, so delayed messages posted by the download library
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A real sleep gives the library's background threads time to work between looper
            // steps.
            Thread.sleep(20);
        }
    }
}
