/*
 * Runs the radio's main screen. It starts and binds the player service, wires up the contact and
 * credit links, and mirrors the service state onto the play, pause and loading controls. onStart
 * creates the service intent once, binds it with BIND_AUTO_CREATE and also starts it, so playback
 * can outlive the binding. The connection callback stores the service in srv and starts playback
 * if it is not already playing. A CheckStatus task, restarted on every onStart, reads the
 * service's playing, working and error flags once a second on a background thread and switches the
 * visible control on the UI thread. play and stop forward to srv and swallow any exception,
 * including the one thrown while srv is still null.
 */
package com.ixvivik.radio.unica1033;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class MainActivity extends AppCompatActivity {
	
	protected ImageButton icPlay=null;
	protected ImageButton icPause=null;
	protected ProgressBar pbCargando=null;
	protected SeekBar skVolume=null;
	/**
	 * Set in onServiceConnected and null until the binding completes, so every use of it sits
	 * inside a try or behind a null check.
	 */
	private player srv;
	private boolean srvBound=false;
	/**
	 * Non-null after the first onStart, which stops onStart from binding and starting the service
	 * a second time for this activity instance.
	 */
	private Intent playIntent;
	/**
	 * Handle to the running CheckStatus poller, kept so that onStart and onDestroy can cancel it.
	 */
	private AsyncTask<Void,Void,Void> check;
	public MainActivity activity;
	public String fbLink="";
    public String twtLink="";
    public String emailLink="";
    /**
     * When true, the two credit texts open the provider page on touch; when false, they are hidden
     * and the main layout gets padding instead. Nothing in this class changes it.
     */
    public boolean locLink=true;
    private String nro_whatsapp="";
	private ServiceConnection musicConnection = new ServiceConnection(){
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service returns its own playerBinder from onBind, so this cast holds for the
			// binding made in onStart.
			player.playerBinder binder = (player.playerBinder)service;
			//get service
			srv = binder.getService();
			// url is filled in by the service's init, which runs inside play. On the first binding
			// of a newly created service it is still empty, so the player controls are shown here
			// only when the service already held a stream address.
			if(srv.url.equals("")==false)
			{
                findViewById(R.id.PlayerCtl).setVisibility(View.VISIBLE);
            }
            srvBound=true;
            // Starting playback on connection makes the stream begin without a tap. A service that
            // is already playing, as when the activity is recreated, is left alone.
            if(srv.playing==false)
				play();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; srv keeps its last reference.
			srvBound = false;
		}
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On API 23 and above, the system dialog asking to exempt this app from battery
        // optimization opens on every onCreate, before the rest of the setup runs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
        Settings.System.getInt( getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0 );
        activity=this;
        fbLink=getResources().getString(R.string.url_facebook);
        twtLink=getResources().getString(R.string.url_twitter);
        emailLink=getResources().getString(R.string.email);
        nro_whatsapp=getResources().getString(R.string.whatsapp);
        icPlay=this.findViewById(R.id.icPlay);
		icPause=this.findViewById(R.id.icPause);
		pbCargando=this.findViewById(R.id.pbCargando);
		skVolume=this.findViewById(R.id.skVolume);
        // This listener is replaced further down, where cmdMensaje receives its final click
        // handler.
        this.findViewById(R.id.cmdMensaje).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,Mensaje.class);
                startActivity(intent);
            }

        });

        // Each contact control is hidden when its string resource is empty, so an unconfigured
        // link never shows a button.
        if(fbLink.equals(""))
            this.findViewById(R.id.imgFb).setVisibility(View.GONE);
        if(twtLink.equals(""))
            this.findViewById(R.id.imgTwt).setVisibility(View.GONE);
        if(emailLink.equals(""))
            this.findViewById(R.id.imgMail).setVisibility(View.GONE);
        if(nro_whatsapp.equals(""))
            this.findViewById(R.id.cmdMensaje).setVisibility(View.GONE);
        // Final handler for cmdMensaje. It opens the conversation screen of the package named in
        // the intent and addresses the chat by the configured number with plus signs and spaces
        // removed, e.g. "+12 345" becomes "12345" followed by the fixed jid suffix. If that
        // package is not installed, startActivity throws and the empty catch drops the tap
        // silently.
        this.findViewById(R.id.cmdMensaje).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String smsNumber = getResources().getString(R.string.whatsapp).replace("+","").replace(" ","");

                try {
                    Intent sendIntent = new Intent("android.intent.action.MAIN");
                    sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The message text is prefilled with the number itself, the same resource that
                    // is used for the jid.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.whatsapp));
                    sendIntent.putExtra("jid", smsNumber + "@s.whatsapp.net");
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                } catch(Exception e) {
                }
            }

        });
        this.findViewById(R.id.imgFb).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri page = Uri.parse(fbLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, page);
                // resolveActivity checks that some installed app can open the link, so on a device
                // with no handler the tap is ignored instead of throwing.
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
            }

        });
        this.findViewById(R.id.imgTwt).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri page = Uri.parse(twtLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, page);
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
            }

        });
        this.findViewById(R.id.imgMail).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // emailLink goes through ACTION_VIEW like the web links, so it opens only if some
                // app handles its URI scheme.
                Uri page = Uri.parse(emailLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, page);
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
            }

        });
        if(locLink) {
            this.findViewById(R.id.txtLocu).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acting on ACTION_DOWN opens the page as soon as the finger lands, and
                    // returning false leaves the event to the view's normal handling.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Uri page = Uri.parse("http://www.radio-provider.example");
                        Intent intent = new Intent(Intent.ACTION_VIEW, page);
                        startActivity(intent);
                    }
                    return false;
                }

            });

            this.findViewById(R.id.txtLocu2).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Uri page = Uri.parse("http://www.radio-provider.example");
                        Intent intent = new Intent(Intent.ACTION_VIEW, page);
                        startActivity(intent);
                    }
                    return false;
                }

            });
        }
        else{
            this.findViewById(R.id.txtLocu).setVisibility(View.GONE);
            this.findViewById(R.id.txtLocu2).setVisibility(View.GONE);
            this.findViewById(R.id.LinearLayout1).setPadding(20,20,20,20);
        }
        this.findViewById(R.id.NoPlayer).setVisibility(View.GONE);
		//volume
		skVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    // Last position reported by the bar. Because setProgress in onCreate runs after this
		    // listener is attached, it starts at the current volume. It is applied only when the
		    // drag ends, so the stream volume changes once per gesture.
		    int progressChanged=0;
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				AudioManager _audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Flag 0 sets the music stream volume without showing the system volume panel.
				// Example: with a maximum of 15, releasing the bar at 7 sets the stream to 7 of
				// 15.
				_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressChanged, 0);			
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressChanged = progress;				
			}
		});

		//eventos play/stop
		icPlay.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Play and pause react on ACTION_DOWN, and returning false lets the view process
				// the rest of the gesture.
				if(ev.getAction()==MotionEvent.ACTION_DOWN)
					play();
				return false;
			}
		});
		icPause.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if(ev.getAction()==MotionEvent.ACTION_DOWN)
					stop();
				return false;
			}
		});
		// Both buttons start hidden; the first CheckStatus pass that reads a service state decides
		// which one appears.
		icPlay.setVisibility(View.GONE);
		icPause.setVisibility(View.GONE);
		//valores del control
        AudioManager _audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar's range is the music stream's own scale, so a bar position is a volume step with
        // no conversion.
        skVolume.setMax(_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        skVolume.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu,  menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// item1 stops playback and closes the screen. The service was also started with
		// startService, so finishing ends only the activity and its binding, not the service.
		case R.id.item1:
			//desconectar
			stop();
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows pause and the spinner first, so the screen reacts before the service answers. If srv
	 * is still null, the call throws and the exception is dropped, and those controls stay visible
	 * until the poller reads a service state.
	 */
	protected void play(){
		try
		{
			icPause.setVisibility(View.VISIBLE);
			pbCargando.setVisibility(View.VISIBLE);
			srv.play();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Like play, this relies on the try to absorb a null srv. Updating the controls is left to the
	 * poller.
	 */
	protected void stop(){
        try
        {
            srv.stop();
        }
        catch(Exception e) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed, and startService keeps it alive after
		// unbinding. The pair runs only on the first onStart of this activity instance.
		if(playIntent==null)
		{
			playIntent = new Intent(this, player.class);
			bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
			startService(playIntent);
		}
		
		// A new polling task starts on every onStart, after the previous one is cancelled.
		if(check!=null)
			check.cancel(true);
		// cancel(true) interrupts the old loop's sleep, so that loop ends at its next isCancelled
		// check instead of polling alongside the new one.
		check = new CheckStatus();
		check.execute();
	}
	
	@Override
    public void onDestroy() {
		// Unbinds only if a connection delivered srv; the started service keeps running
		// afterwards.
		if(srv!=null)
			unbindService(musicConnection);
		check.cancel(true);
        super.onDestroy();
    }
	// polls the service state once a second and updates the controls
	private class CheckStatus extends AsyncTask<Void, Void, Void>  {
		@Override
		protected Void doInBackground(Void... unused) {
			check();
	        return null;
	    }
	    /**
	     * Each pass checks the states in priority order: playing, then working (connecting or
	     * buffering), then error, then idle. Only the first match updates the controls. Example:
	     * if playing and error are both true, the pause button shows and no retry happens.
	     */
	    private void check()
	    {
	    	while(!this.isCancelled())
	    	{
	    		try
	    		{
                    // Before binding, srv is null, so this read throws. The catch below swallows
                    // it and the loop sleeps and tries again, which lets polling start ahead of
                    // the connection.
                    if(srv.playing)
					    runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
						icPlay.setVisibility(View.GONE);
						icPause.setVisibility(View.VISIBLE);
						pbCargando.setVisibility(View.GONE);
						}
					});
                    else if(srv.working)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                icPlay.setVisibility(View.GONE);
                                icPause.setVisibility(View.GONE);
                                pbCargando.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else if(srv.error)
                    {
                        // An error with nothing in progress triggers a fresh play from this
                        // background thread. This repeats once per second until the service
                        // reports working or playing.
                        srv.play();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                icPlay.setVisibility(View.GONE);
                                icPause.setVisibility(View.GONE);
                                pbCargando.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else
					    runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
						icPlay.setVisibility(View.VISIBLE);
						icPause.setVisibility(View.GONE);
						pbCargando.setVisibility(View.GONE);
					}
					});
	    		}
	    		catch(Exception ex){}
	    		try
	    		{
					// One-second period between polls. An interrupt from cancel(true) lands here,
					// and the while condition then ends the loop.
					Thread.sleep(1000);
	    		}
	    		catch(Exception ew){}
	    	}
	    }
	}

}
