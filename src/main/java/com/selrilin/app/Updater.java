/*
 * Checks two version manifests for a newer build, asks the user, then downloads the APK and
 * installs it through a PackageInstaller session. checkForUpdate fills remote and apkUrl on a
 * worker thread and hands off to showDialog on the UI thread. The install button either runs
 * downloadAndInstall directly or first sends the user to the unknown-sources settings, and
 * onResume picks the flow up again. The static onUpdated and reportFailure methods need only a
 * Context, so they can run without the Activity this class wraps.
 */
package com.selrilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class Updater {
    /**
     * Tried in order; the second is used only when fetching or parsing the first throws.
     */
    static final String[] VERSION_URLS = new String[]{
            "https://updates.example/selrilin/apkdownload/version.json",
            "https://mirror.example/selrilin/main/apkdownload/version.json"
    };

    private final Activity act;
    /**
     * Written on the worker thread in checkForUpdate and read on the UI thread in showDialog,
     * which runOnUiThread schedules after the write.
     */
    private JSONObject remote;
    private String apkUrl;
    /**
     * Set only when the user opens the install-permission settings, so onResume does not start a
     * download on every resume.
     */
    private boolean waitingPermission;
    /**
     * Blocks a second concurrent download; cleared in the worker's finally block whether the
     * download succeeds or fails.
     */
    private boolean busy;

    Updater(Activity a) { this.act = a; }

    static long currentVersionCode(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode includes the major version bits; older releases only offer the
            // int versionCode. On failure this returns 0, so any positive remote versionCode
            // counts as newer.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) { return 0; }
    }

    static String currentVersionName(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    void checkForUpdate() {
        new Thread(() -> {
            for (String url : VERSION_URLS) {
                try {
                    // The timestamp query parameter makes each request URL unique, so caches along
                    // the way cannot return an old manifest.
                    String raw = MainActivity.download(url + "?t=" + System.currentTimeMillis(), "UTF-8");
                    JSONObject j = new JSONObject(raw);
                    if (j.optLong("versionCode") > currentVersionCode(act)) {
                        remote = j;
                        String apk = j.optString("apk", "wwe-calendar.apk");
                        if (!apk.startsWith("http")) {
                            // A relative apk name is resolved against the manifest's directory:
                            // the default name on the first URL becomes
                            // .../apkdownload/wwe-calendar.apk.
                            String base = url.substring(0, url.lastIndexOf('/') + 1);
                            apk = base + apk;
                        }
                        apkUrl = apk;
                        act.runOnUiThread(this::showDialog);
                    }
                    // Returns after the first manifest that parses, whether or not it is newer;
                    // only an exception moves on to the next URL.
                    return;
                } catch (Exception ignored) {
                    // Caemos a la siguiente fuente
                }
            }
        }).start();
    }

    private void showDialog() {
        // The check may finish after the Activity has started closing, and a dialog must not be
        // shown then.
        if (act.isFinishing() || remote == null) return;
        String notes = remote.optString("notes", "");
        String msg = "Hay una nueva versión de WWE Calendar: " + remote.optString("versionName")
                + " (tienes la " + currentVersionName(act) + ").";
        if (!notes.isEmpty()) msg += "\n\nNovedades: " + notes;

        AlertDialog dialog = new AlertDialog.Builder(act, R.style.DialogTheme)
                .setTitle("Actualización disponible")
                .setMessage(msg)
                .setPositiveButton("Descargar e instalar", (d, w) -> startInstallFlow())
                .setNegativeButton("No actualizar", null)
                .create();
        dialog.show();
        // getButton returns the buttons only after show() has built the dialog, so the styling has
        // to come after it.
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok != null) {
            GradientDrawable g = new GradientDrawable();
            g.setColor(0xFFE4002B);
            g.setCornerRadius(dp(10));
            ok.setBackground(g);
            ok.setTextColor(0xFFFFFFFF);
            ok.setTypeface(Typeface.DEFAULT_BOLD);
            ok.setPadding(dp(16), 0, dp(16), 0);
        }
        Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (no != null) no.setTextColor(0xFFAAAAAA);
    }

    private int dp(int v) {
        // Converts dp to pixels and truncates: 10 dp at density 2.75 gives 27.5, which becomes 27
        // px.
        return (int) (v * act.getResources().getDisplayMetrics().density);
    }

    private void startInstallFlow() {
        if (!act.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(act, R.style.DialogTheme)
                    .setTitle("Permitir instalación")
                    .setMessage("Para instalar la actualización, Android necesita que permitas a WWE Calendar instalar aplicaciones. Activa el permiso y vuelve a la app: la descarga empezará sola.")
                    .setPositiveButton("Abrir ajustes", (d, w) -> {
                        // Set before leaving for settings so onResume knows to continue once the
                        // user comes back with the permission granted.
                        waitingPermission = true;
                        act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + act.getPackageName())));
                    })
                    .setNegativeButton("Cancelar", null)
                    .show();
            return;
        }
        downloadAndInstall();
    }

    void onResume() {
        // Needs the Activity to forward its own onResume here. The permission is checked again
        // because the user may return without enabling it.
        if (waitingPermission && act.getPackageManager().canRequestPackageInstalls()) {
            waitingPermission = false;
            downloadAndInstall();
        }
    }

    private void downloadAndInstall() {
        // Runs on the UI thread, so this check and set cannot race with another tap; the worker
        // only clears the flag.
        if (busy) return;
        busy = true;

        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(16), dp(24), dp(8));
        ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        TextView label = new TextView(act);
        label.setText("Descargando… 0 %");
        label.setPadding(0, dp(8), 0, 0);
        box.addView(bar);
        box.addView(label);

        AlertDialog dialog = new AlertDialog.Builder(act, R.style.DialogTheme)
                .setTitle("Actualizando WWE Calendar")
                .setView(box)
                .setCancelable(false)
                .create();
        dialog.show();

        new Thread(() -> {
            // The same cache file is overwritten on each attempt.
            File out = new File(act.getCacheDir(), "update.apk");
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Mobile Safari/537.36");
                // Any non-200 status is handled as a failure by the catch block below, which
                // offers a retry.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + conn.getResponseCode());
                long total = conn.getContentLengthLong();
                try (InputStream in = conn.getInputStream();
                     OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int r; long done = 0; int lastPct = -1;
                    while ((r = in.read(buf)) > 0) {
                        os.write(buf, 0, r);
                        done += r;
                        // Sin longitud conocida el progreso se queda en 0 %
                        int pct = total > 0 ? (int) (done * 100 / total) : 0;
                        // Posts to the UI only when the percentage changes, so the UI thread gets
                        // about 101 updates at most instead of one per buffer.
                        if (pct != lastPct) {
                            lastPct = pct;
                            act.runOnUiThread(() -> {
                                bar.setProgress(pct);
                                label.setText("Descargando… " + pct + " %");
                            });
                        }
                    }
                }
                act.runOnUiThread(() -> label.setText("Instalando…"));
                install(out);
                // The dialog is dismissed once the session is committed; the install result comes
                // later through the broadcast.
                act.runOnUiThread(dialog::dismiss);
            } catch (Exception e) {
                act.runOnUiThread(() -> {
                    dialog.dismiss();
                    new AlertDialog.Builder(act, R.style.DialogTheme)
                            .setTitle("No se pudo actualizar")
                            .setMessage("La descarga falló. Comprueba la conexión e inténtalo de nuevo.")
                            .setPositiveButton("Reintentar", (d, w) -> downloadAndInstall())
                            .setNegativeButton("Cerrar", null)
                            .show();
                });
            } finally {
                if (conn != null) conn.disconnect();
                busy = false;
            }
        }).start();
    }

    // Instalación mediante PackageInstaller
    private void install(File apk) throws Exception {
        PackageInstaller installer = act.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to installing this app's own package name.
        params.setAppPackageName(act.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, this asks the system to skip the confirmation prompt when
            // the app is allowed to do so.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // createSession only returns an id; openSession is what gives the writable session, and
        // try-with-resources closes it even when an exception is thrown.
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream os = session.openWrite("app.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int r;
                while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
                // Flushes the written bytes to disk before the commit reads the staged APK.
                session.fsync(os);
            }
            Intent intent = new Intent(act, InstallReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using sessionId as the request code gives each session its own PendingIntent.
            PendingIntent pi = PendingIntent.getBroadcast(act, sessionId, intent, flags);
            session.commit(pi.getIntentSender());
        }
    }

    static void onUpdated(Context c) {
        // La actualización se ha aplicado: abrir la app y avisar por notificación
        Intent launch = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity. A failed launch
        // is ignored so the notification still appears.
        try { c.startActivity(launch); } catch (Exception ignored) {}
        Notifs.show(c, "app", 4242, "WWE Calendar actualizado",
                "Ya tienes la versión " + currentVersionName(c) + ". Toca para abrir.");
    }

    static void reportFailure(Context c, String detail) {
        // This uses notification id 4243, while onUpdated uses 4242, so a failure notice and a
        // success notice each replace only an earlier notice of their own kind.
        Notifs.show(c, "app", 4243, "No se pudo actualizar WWE Calendar", detail);
    }
}
