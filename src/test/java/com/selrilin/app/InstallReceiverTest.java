package com.selrilin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private Intent send(int status, Intent extras) {
        app.sendBroadcast(new Intent(app, InstallReceiver.class).putExtras(extras)
                .putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void successOpensAppAndNotifies() {
        Intent opened = send(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Notification n = shadowOf(nm).getNotification(4242);
        assertNotNull(nm.getNotificationChannel("app"));
        assertEquals("Ya tienes la versión 1.0. Toca para abrir.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void userActionStartsSystemConfirmation() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent started = send(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void failureNotifiesWithSystemMessage() {
        assertNull(send(PackageInstaller.STATUS_FAILURE_STORAGE,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Sin espacio")));
        Notification n = shadowOf(nm).getNotification(4243);
        assertEquals("Sin espacio", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(nm).getNotification(4242));
    }
}
