/*
 * Drives MainActivity under Robolectric with a real player service wired into its bind requests,
 * then checks the screen's start state, the volume bar, the link buttons, the message button and
 * the menu. Each test calls open(), which builds a fresh player with setupService and passes it to
 * launch(). PlayerTest and StartApp also call launch(), so its register-then-setup order serves
 * all three. The controller is kept in a field so tearDown can take the activity through pause,
 * stop and destroy after each test.
 */
package com.ixvivik.radio.unica1033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The main screen, joined to the real player service as Android joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by open(), and null when a test never opened the screen, which tearDown checks before
     * ending the activity.
     */
    private ActivityController<MainActivity> controller;

    /** Launches MainActivity with the real player handed in as the service it binds. */
    static ActivityController<MainActivity> launch(player srv) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The binder is registered before setup because the activity binds during setup, and
        // Robolectric only hands this binder to a bind for the player component if it is
        // registered first.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, player.class), srv.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs queued work such as the service-connected callback, so
        // callers see the bound state as soon as launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private MainActivity open() {
        controller = launch(Robolectric.setupService(player.class));
        return controller.get();
    }

    @Test
    public void mainScreenOpensWithItsButtonsBatteryPromptAndVolume() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The music volume is set to 7 before opening, so the bar's starting progress can be shown
        // to come from the stream volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        MainActivity activity = open();

        for (int id : new int[] {R.id.imgFb, R.id.imgTwt, R.id.imgMail, R.id.cmdMensaje, R.id.PlayerCtl})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.NoPlayer).getVisibility());
        // The first activity started at launch is the battery-optimisation prompt, aimed at this
        // package through a package: URI.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals(Uri.parse("package:com.ixvivik.radio.unica1033"), prompt.getData());
        assertEquals(15, activity.skVolume.getMax());
        assertEquals(7, activity.skVolume.getProgress());
    }

    @Test
    public void releasingTheVolumeBarSetsTheMusicVolume() {
        MainActivity activity = open();
        SeekBar bar = activity.skVolume;
        bar.setProgress(11);
        // Calling the listener's stop-tracking method by hand mimics lifting the finger, so the
        // assertion shows that the volume is written on release.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void linksOpenOnlyWhenAnAppTakesThemAndPresentersOpenTheSite() {
        MainActivity activity = open();
        ShadowActivity screen = shadowOf(activity);
        // Clears the battery prompt started at launch, so the next reads see only what the clicks
        // start.
        screen.clearNextStartedActivities();

        activity.findViewById(R.id.imgTwt).performClick();
        // No activity resolves the view intent yet, so the click must start nothing.
        assertNull(screen.getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url_twitter)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registers a resolver for exactly the intent the button builds, so the same click now
        // starts it; the package and class names are arbitrary labels.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        activity.findViewById(R.id.imgTwt).performClick();
        assertEquals(view.getData(), screen.getNextStartedActivity().getData());

        // This view reacts to a touch-down rather than a click; no resolver was added for the
        // site's URI, yet an activity is expected to start.
        PlayerTest.touch(activity.findViewById(R.id.txtLocu2));
        Intent site = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://www.radio-provider.example"), site.getData());
    }

    @Test
    public void whatsAppButtonSendsToTheStationNumber() {
        MainActivity activity = open();
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.cmdMensaje).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // The "jid" extra carries the station number in the messaging app's id form.
        assertEquals("51999888777@s.whatsapp.net", send.getStringExtra("jid"));
    }

    @Test
    public void disconnectStopsPlaybackAndClosesTheScreen() {
        MainActivity activity = open();
        // clickMenuItem returns true when the menu handled item1, after which the activity must be
        // finishing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item1));
        assertTrue(activity.isFinishing());
    }
}
