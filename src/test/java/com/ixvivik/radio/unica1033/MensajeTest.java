/*
 * Exercises the Mensaje form against a local StationServer that records each POST as one line in
 * `received`. fill() builds a form, types both fields and presses send; the tests then check the
 * button and spinner state, the latest toast and what the server recorded. tearDown stops any
 * server a test started, because another server could not bind port 80 while one is still open.
 */
package com.ixvivik.radio.unica1033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** The message form posts to the stand-in station and answers the user. */
@RunWith(RobolectricTestRunner.class)
public class MensajeTest {

    /**
     * Receives the server's message lines; JUnit makes a new test instance per test, so each test
     * starts with it empty.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private StationServer station;

    @After
    public void tearDown() {
        if (station != null)
            station.stop();
    }

    /**
     * The click runs synchronously, so validation toasts can be read as soon as fill returns.
     */
    private static Mensaje fill(String name, String message) {
        Mensaje form = Robolectric.setupActivity(Mensaje.class);
        ((EditText) form.findViewById(R.id.txtNombre)).setText(name);
        ((EditText) form.findViewById(R.id.txtMensaje)).setText(message);
        form.findViewById(R.id.cmdEnviar).performClick();
        return form;
    }

    @Test
    public void aMessageReachesTheStationAndTheFormCloses() throws Exception {
        station = new StationServer(new PrintStream(received, true, "UTF-8"));
        final Mensaje form = fill("Ana", "Hola radio");
        // Right after the click the buttons hide and the spinner shows while the post runs in the
        // background, which is why finishing is awaited rather than asserted at once.
        assertEquals(View.GONE, form.findViewById(R.id.divBtns).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.progressBar1).getVisibility());
        PlayerTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        assertEquals("Mensaje enviado!", ShadowToast.getTextOfLatestToast());
        // The server prints fields n, m and c; the name and message arrive URL-decoded, and c
        // carries a fixed value.
        assertEquals("n=Ana m=Hola radio c=CLIENT_ID\n", received.toString("UTF-8"));
    }

    @Test
    public void emptyFieldsSendNothingAndVolverCloses() throws Exception {
        station = new StationServer(new PrintStream(received, true, "UTF-8"));
        fill("", "Hola");
        assertEquals("Ingresa tu nombre.", ShadowToast.getTextOfLatestToast());
        Mensaje form = fill("Ana", "");
        assertEquals("Ingresa el mensaje.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, form.findViewById(R.id.divBtns).getVisibility());
        // Half a second lets any stray background post reach the server before checking that
        // nothing was recorded.
        Thread.sleep(500);
        assertEquals("", received.toString("UTF-8"));
        form.findViewById(R.id.cmdVolver).performClick();
        assertEquals(true, form.isFinishing());
    }

    @Test
    public void withTheStationDownTheButtonsComeBack() throws Exception {
        // No server is started here, so the post to port 80 fails; the test polls until the
        // buttons come back.
        final Mensaje form = fill("Ana", "Hola");
        PlayerTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(R.id.divBtns).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, form.findViewById(R.id.progressBar1).getVisibility());
        assertEquals("Ocurrio un problema al enviar el mensaje. Reintenta en un momento.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
