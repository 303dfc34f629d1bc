package com.selrilin.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;

// Arranca MainActivity contra un servidor de actualizaciones local (HttpServer del JDK en 127.0.0.1)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final byte[] APK = "PK-apk-de-prueba".getBytes(UTF_8);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    // Se obtiene antes de la descarga: su creación perezosa no es segura entre hilos
    private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    private HttpServer server;
    private String base;
    private volatile int hits;
    private ActivityController<MainActivity> activity;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits++;
            byte[] body = files.get(x.getRequestURI().getPath());
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Updater.VERSION_URLS[0] = base + "/a/version.json"; // sin version.json: 404
        Updater.VERSION_URLS[1] = base + "/b/version.json";
        files.put("/b/app.apk", APK);
    }

    @After
    public void stop() { server.stop(0); }

    private AlertDialog start(int versionCode, String apk) {
        files.put("/b/version.json", ("{\"versionCode\":" + versionCode + ",\"versionName\":\"2.0\","
                + "\"notes\":\"Más rápida\",\"apk\":\"" + apk + "\"}").getBytes(UTF_8));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    private AlertDialog click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertInstalled() throws Exception {
        assertTrue(waitFor(() -> !installer.getAllSessions().isEmpty()));
        assertArrayEquals(APK, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
    }

    @Test
    public void showsUpdateFromMirrorWhenFirstSourceFails() {
        AlertDialog d = start(2, "app.apk");
        assertEquals("Actualización disponible", shadowOf(d).getTitle().toString());
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.contains(": 2.0 (tienes la 1.0)") && msg.endsWith("Novedades: Más rápida"));
    }

    @Test
    public void sameVersionShowsNothing() {
        assertNull(start(1, "app.apk"));
        assertTrue(hits >= 2);
    }

    @Test
    public void asksPermissionThenDownloadsOnResume() throws Exception {
        AlertDialog perm = click(start(2, "app.apk"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Permitir instalación", shadowOf(perm).getTitle().toString());
        click(perm, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.selrilin.app", settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.pause().resume();
        assertInstalled();
    }

    @Test
    public void downloadsAbsoluteApkAndCommitsSession() throws Exception {
        files.put("/otro/x.apk", files.remove("/b/app.apk"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog progress = click(start(2, base + "/otro/x.apk"), AlertDialog.BUTTON_POSITIVE);
        assertInstalled();
        assertTrue(waitFor(() -> !progress.isShowing()));
    }

    @Test
    public void failedDownloadOffersRetry() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(start(2, "falta.apk"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "No se pudo actualizar".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reintentar", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cerrar", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
