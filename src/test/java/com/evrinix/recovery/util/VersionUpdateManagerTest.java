package com.evrinix.recovery.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrinix.recovery.Await;
import com.evrinix.recovery.MainActivity;
import com.evrinix.recovery.R;
import com.evrinix.recovery.widget.VersionCheckDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The version check and update prompt and the APK download and install, against a local
 * server standing for the backend at server_url.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateManagerTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Served as the download body and compared byte for byte with the saved file.
     */
    private final byte[] apk = "apk bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Volatile fields because the dispatcher reads them on the server thread; with these defaults
     * the server offers an optional update.
     */
    private volatile String version = "1.1.0";
    private volatile String minversion = "1.0.0";
    /**
     * Set by the dispatcher when the APK is fetched, so the test can assert the HTTP method used.
     */
    private volatile String downloadMethod;
    private volatile String versionBody;

    @Before
    public void startServer() throws IOException {
        Await.forgetFileProviderRoots();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Lets a test send any text, such as non-JSON, as the version answer.
                if (request.getPath().equals("/app/version") && versionBody != null) {
                    return new MockResponse().setBody(versionBody);
                }
                if (request.getPath().equals("/app/version")) {
                    // The Java literal puts \\n in the JSON, which parses to a backslash and an n;
                    // the dialog shows a real line break, so the app turns that pair into a
                    // newline.
                    return new MockResponse().setBody("{\"android\":{\"version\":\"" + version + "\",\"minversion\":\""
                            + minversion + "\",\"note\":\"新功能\\\\n修复问题\",\"url\":\"" + server.url("download/app.apk") + "\"}}");
                }
                if (request.getPath().equals("/download/app.apk")) {
                    downloadMethod = request.getMethod();
                    return new MockResponse().setBody(new Buffer().write(apk));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Same port as VerifyBackend; the two servers are never up in one test.
        server.start(InetAddress.getByName("localhost"), 8090);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private static MainActivity startHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static VersionCheckDialog awaitVersionDialog() {
        // The dialog appears only after the background check answers, so the test polls for it.
        Await.until("the version dialog", () -> ShadowDialog.getLatestDialog() instanceof VersionCheckDialog);
        return (VersionCheckDialog) ShadowDialog.getLatestDialog();
    }

    private static void askFromHomePage(MainActivity activity) {
        WebView web = activity.findViewById(R.id.view_web);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "recovery://version"));
    }

    @Test
    public void newerVersionAtStartPromptsAndSureOpensStorePage() {
        MainActivity activity = startHome();
        VersionCheckDialog dialog = awaitVersionDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新功能\n修复问题", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // Optional update: close button and version row visible, forced-update text gone.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_close).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_version).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_update).getVisibility());

        // Sure starts an ACTION_VIEW store page for this package and dismisses the dialog.
        dialog.findViewById(R.id.tv_sure).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("pkgname=com.evrinix.recovery"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void versionBelowMinversionForcesUpdate() {
        // With minversion above the installed version the update is forced: the dialog cannot be
        // closed and shows tv_update.
        version = "1.2.0";
        minversion = "1.2.0";
        startHome();
        VersionCheckDialog dialog = awaitVersionDialog();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.iv_close).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_version).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_update).getVisibility());
    }

    @Test
    public void versionPartsCompareAsNumbers() {
        // Installed 1.0.9 against minversion 1.0.10: as numbers 9 is below 10 and the update is
        // forced, whereas comparing the strings would put "1.0.10" first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.evrinix.recovery").versionName = "1.0.9";
        version = "1.0.10";
        minversion = "1.0.10";
        startHome();
        assertEquals(View.VISIBLE, awaitVersionDialog().findViewById(R.id.tv_update).getVisibility());
    }

    @Test
    public void upToDateToastsOnlyWhenAskedByUser() {
        // Not newer than the installed version, so the start-up check stays silent and only the
        // link-driven check toasts.
        version = "1.0.0";
        MainActivity activity = startHome();
        askFromHomePage(activity);
        Await.until("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("您已是最新版本，无需更新！", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof VersionCheckDialog);
    }

    @Test
    public void serverDownShowsNothingAtStartAndToastsWhenAsked() throws Exception {
        // Closing the port before the activity starts makes every version request fail to connect.
        server.shutdown();
        MainActivity activity = startHome();
        // Gives the start-up check time to fail, then runs what it posted, to show that a silent
        // check neither toasts nor shows a dialog.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(null, ShadowDialog.getLatestDialog());

        askFromHomePage(activity);
        // The asked check shows a waiting dialog at once and dismisses it when the error toast
        // appears.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Await.until("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void malformedAnswerToastsParseError() {
        versionBody = "not json";
        MainActivity activity = startHome();
        // The true flag makes the parse failure toast, as for a user-asked check.
        VersionUpdateManager.updateVersion(activity, true);
        Await.until("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("解析错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesApkOnFreshStorageAndStartsInstall() throws IOException {
        // Mounted storage and write permission let the download proceed, and the recovery folder
        // does not exist yet, so the download must create it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startHome();
        awaitVersionDialog();
        VersionUpdateManager manager = VersionUpdateManager.updateVersion(activity, false);
        // versionCheckBean is filled once the answer arrives; dowload needs it for the download
        // URL.
        Await.until("the version check", () -> manager.versionCheckBean != null);
        File recovery = new File(Environment.getExternalStorageDirectory(), "recovery");
        assertFalse(recovery.exists());

        manager.dowload();
        // A progress AlertDialog holding pb_update stays up while the APK downloads.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof AlertDialog && progress.isShowing());
        assertTrue(progress.findViewById(R.id.pb_update) != null);

        Await.until("the install intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the saved APK through the app's FileProvider, under
        // recovery/download/zjqb.apk.
        assertEquals("content://com.evrinix.recovery.fileprovider/recovery/download/zjqb.apk", install.getDataString());
        assertEquals("POST", downloadMethod);
        assertArrayEquals(apk, Files.readAllBytes(new File(recovery, "download/zjqb.apk").toPath()));
        // After starting the install the app kills its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void downloadWithoutStoragePermissionRequestsItAndStops() {
        MainActivity activity = startHome();
        awaitVersionDialog();
        VersionUpdateManager manager = VersionUpdateManager.updateVersion(activity, false);
        Await.until("the version check", () -> manager.versionCheckBean != null);
        manager.dowload();
        // Without permission dowload asks only for WRITE_EXTERNAL_STORAGE and shows no progress
        // dialog.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
