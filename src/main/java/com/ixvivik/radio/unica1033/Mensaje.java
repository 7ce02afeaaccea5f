/*
 * Shows a form that posts the listener's name and message to the station's message endpoint. The
 * send button validates both fields, hides the keyboard and the buttons, shows a spinner and runs
 * SendMessage off the UI thread. SendMessage posts the form and then, back on the UI thread,
 * either closes the screen with a confirmation or restores the buttons with an error toast.
 */
package com.ixvivik.radio.unica1033;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Mensaje extends AppCompatActivity {
    public Activity activity;
    /**
     * Sent with every message as form field c; its value is fixed in this class.
     */
    public String Cli = "CLIENT_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensaje);
        findViewById(R.id.cmdVolver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        activity = this;
        findViewById(R.id.cmdEnviar).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
			@Override
            public void onClick(View v) {
            // The fields are checked in order, and only the first empty one is reported. Nothing
            // is trimmed, so a name made only of spaces passes.
            String n= ((EditText)findViewById(R.id.txtNombre)).getText().toString();
            String m=((EditText)findViewById(R.id.txtMensaje)).getText().toString();
            if(n.equals(""))
                Toast.makeText(getApplicationContext(),"Ingresa tu nombre.", Toast.LENGTH_SHORT).show();
            else if(m.equals(""))
                Toast.makeText(getApplicationContext(),"Ingresa el mensaje.", Toast.LENGTH_SHORT).show();
            else
            {
                // Hiding divBtns while the request runs stops the same message from being sent
                // twice.
                hideKeyboard( activity );
                findViewById(R.id.divBtns).setVisibility(View.GONE);
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                SendMessage task = new SendMessage(n,m,Cli);
                // From API 11, execute runs tasks one at a time on a serial executor.
                // MainActivity's CheckStatus uses execute and loops until cancelled, so the thread
                // pool keeps this send from waiting behind it.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    task.execute();
            }
            }
        });
    }

    /**
     * Hides the keyboard through the focused view's window when that view is an EditText.
     * Otherwise it falls back to telling the window to keep the soft keyboard hidden.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null && currentFocusedView.getWindowToken() != null && EditText.class.isAssignableFrom(currentFocusedView.getClass())) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private class SendMessage extends AsyncTask<Void, Void, Void> {
        /**
         * Set only after execute returns without throwing, whatever the response status. It is
         * read by the runnable posted at the end of doInBackground.
         */
        boolean ok=false;
        String n;
        String m;
        String c;
        public SendMessage(String n,String m,String c)
        {
            this.n=n;
            this.m=m;
            this.c=c;
        }
        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://messages.radio-provider.example/app_mensaje.php");

            try
            {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("n",n));
                nameValuePairs.add(new BasicNameValuePair("m",m));
                nameValuePairs.add(new BasicNameValuePair("c",c));
                // The three fields are sent form-encoded as the request body, under the short
                // names n, m and c.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpclient.execute(httppost);
                ok=true;
            }
            catch(Exception ex){}
            // The client is shut down on both paths, because this line runs after the try whether
            // or not the post failed.
            httpclient.getConnectionManager().shutdown();
            // The outcome is reported through runOnUiThread from inside doInBackground. On
            // success, the toast uses the application context, so it still shows after finish
            // closes the screen.
            runOnUiThread(new Runnable() {
                public void run() {
                    if(ok)
                    {
                        finish();
                        Toast.makeText(getApplicationContext(),"Mensaje enviado!", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        findViewById(R.id.divBtns).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar1).setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(),"Ocurrio un problema al enviar el mensaje. Reintenta en un momento.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return null;
        }

    }
}
