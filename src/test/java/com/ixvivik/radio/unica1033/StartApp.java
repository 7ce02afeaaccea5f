/*
 * Runs the app once as a demo through JUnit: starts a StationServer that prints messages to
 * standard output, binds MainActivity to a real player and lets three seconds of streaming pass.
 * It then prints which of the three playback controls shows, the playing notification and the
 * service's flags. Teardown goes screen, then service, then server.
 */
package com.ixvivik.radio.unica1033;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;

/**
 * The app's start here (mvn test -Dtest=StartApp): the stand-in station, then the launcher screen
 * bound to the real player as a phone binds it; prints what shows while the stream plays.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StationServer station = new StationServer(System.out);
        player srv = Robolectric.setupService(player.class);
        ActivityController<MainActivity> controller = MainActivityTest.launch(srv);
        MainActivity screen = controller.get();
        // Each one-second sleep lets the stream connect and run, and each idle then applies the UI
        // updates it posted; three rounds give three seconds.
        for (int second = 0; second < 3; second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification shown = shadowOf((NotificationManager) srv.getSystemService(Service.NOTIFICATION_SERVICE)).getNotification(998877);
        System.out.println("play button shown: " + (screen.icPlay.getVisibility() == View.VISIBLE)
                + ", pause button shown: " + (screen.icPause.getVisibility() == View.VISIBLE)
                + ", spinner shown: " + (screen.pbCargando.getVisibility() == View.VISIBLE));
        // Prints "none" when the service has posted no notification under id 998877.
        System.out.println("notification: " + (shown == null ? "none" : shadowOf(shown).getContentTitle() + " - " + shadowOf(shown).getContentText()));
        System.out.println("player: playing=" + srv.playing + " working=" + srv.working + " error=" + srv.error);
        controller.pause().stop().destroy();
        srv.stop();
        station.stop();
    }
}
