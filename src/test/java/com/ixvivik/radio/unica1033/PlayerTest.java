/*
 * Drives playback end to end: MainActivity binds a real player, which reads the endless stream of
 * a local StationServer through the AACPlayer class, and the activity polls the service to choose
 * among play button, pause button and spinner. Tests read and write the service's public playing,
 * working and error flags directly to force each polling branch. await() and touch() are shared
 * with MensajeTest and MainActivityTest. tearDown ends the screen first, then the service, then
 * the server.
 */
package com.ixvivik.radio.unica1033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;

/** Playback from the stand-in station through MainActivity and player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private StationServer station;
    private ActivityController<MainActivity> controller;
    private player srv;

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        srv.stop();
        if (station != null)
            station.stop();
    }

    private void startStation() throws Exception {
        station = new StationServer(new PrintStream(new ByteArrayOutputStream()));
    }

    private MainActivity open() {
        srv = Robolectric.setupService(player.class);
        controller = MainActivityTest.launch(srv);
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // A five-second deadline; once it passes, the assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to progress, and idle then runs any UI
            // updates they posted to the main looper, which Robolectric does not run by itself.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** True once a polling pass shows this one of the play button, pause button and spinner alone. */
    private static Callable<Boolean> shown(final MainActivity activity, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Each of the three controls must be visible exactly when it is the target: for id
                // = icPause, a visible icPlay or a hidden icPause returns false.
                for (int control : new int[] {R.id.icPlay, R.id.icPause, R.id.pbCargando})
                    if ((activity.findViewById(control).getVisibility() == View.VISIBLE) != (control == id))
                        return false;
                return true;
            }
        };
    }

    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (1,1) is sent, with no ACTION_UP, so handlers that act on the
        // down event fire while click listeners would not.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private Notification playingNotification() {
        NotificationManager manager = (NotificationManager) srv.getSystemService(Service.NOTIFICATION_SERVICE);
        // 998877 is the id the service posts its notification under; null means no playing
        // notification is showing.
        return shadowOf(manager).getNotification(998877);
    }

    @Test
    public void bindingStartsTheStreamWithItsNotification() throws Exception {
        startStation();
        MainActivity activity = open();
        await(shown(activity, R.id.icPause));
        assertTrue(srv.playing);
        Notification shown = playingNotification();
        assertEquals("Reproduciendo", shadowOf(shown).getContentText());
        // Tapping the notification must reopen MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseStopsTheStreamAndPlayStartsItAgain() throws Exception {
        startStation();
        MainActivity activity = open();
        await(shown(activity, R.id.icPause));
        touch(activity.icPause);
        await(shown(activity, R.id.icPlay));
        assertFalse(srv.playing);
        // Pausing also removes the playing notification.
        assertEquals(null, playingNotification());
        touch(activity.icPlay);
        await(shown(activity, R.id.icPause));
    }

    @Test
    public void withTheStationDownThePollingRetriesUntilItPlays() throws Exception {
        // With no server, the first connection fails and the service sets error.
        final MainActivity activity = open();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return srv.error;
            }
        });
        await(shown(activity, R.id.pbCargando));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return playingNotification() == null;
            }
        });
        // Once the server is up, the polling's retry connects and playback shows.
        startStation();
        await(shown(activity, R.id.icPause));
    }

    @Test
    public void pollingShowsPlayingBeforeWorkingBeforeError() throws Exception {
        startStation();
        MainActivity activity = open();
        await(shown(activity, R.id.icPause));
        // Setting error while playing and finding it still set 1.5 s later shows that polling
        // checks playing before it retries.
        srv.error = true;
        Thread.sleep(1500);
        assertTrue("error was retried while playing", srv.error);

        srv.stop();
        srv.working = true;
        // With working and error both set after a stop, the spinner shows and no retry starts, so
        // working is checked before error.
        srv.error = true;
        await(shown(activity, R.id.pbCargando));
        Thread.sleep(1500);
        assertFalse("error was retried while working", srv.playing);

        // Clearing working lets the pending error be retried until playback resumes.
        srv.working = false;
        await(shown(activity, R.id.icPause));
    }

    @Test
    public void theServiceOutlivesTheScreenThatStopsPollingAfterComingBack() throws Exception {
        startStation();
        MainActivity activity = open();
        await(shown(activity, R.id.icPause));
        // After a trip through background and back, a stop made on the service side must still
        // show the play button, so polling resumes on restart.
        controller.pause().stop().restart().resume();
        srv.stop();
        await(shown(activity, R.id.icPlay));
        srv.play();
        await(shown(activity, R.id.icPause));
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the screen unbinds its single connection.
        assertEquals(1, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        Thread.sleep(1500);
        // The service keeps streaming with no screen bound.
        assertTrue(srv.playing);
        // START_STICKY asks the system to recreate the service if it is killed.
        assertEquals(Service.START_STICKY, srv.onStartCommand(null, 0, 1));
        srv.stop();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // After the stop, icPlay is still hidden, so the destroyed screen's polling no longer
        // changes its views.
        assertEquals(View.GONE, activity.icPlay.getVisibility());
    }
}
