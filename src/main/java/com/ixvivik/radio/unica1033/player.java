/*
 * Service that plays the station's stream and exposes its state as volatile flags, which
 * MainActivity's poller reads. init, run by every play, reads the stream address from resources
 * and builds the decoder once: a MediaPlayer when isMp3 is set, otherwise an AACPlayer, which is
 * the path taken with isMp3 at its initial false. Decoder callbacks set playing, working and
 * error, and show or cancel an ongoing notification that reopens MainActivity. Clients reach the
 * instance through playerBinder, and START_STICKY asks the system to recreate the service after it
 * is killed.
 */
package com.ixvivik.radio.unica1033;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class player extends Service {

	private MediaPlayer mediaPlayer;
	private AACPlayer aacPlayer=null;
	/**
	 * These are volatile because decoder callbacks write them on their own threads while the
	 * activity's poll thread reads them. playing means audio is out, working means connecting or
	 * buffering, and error marks the last failure.
	 */
	public volatile boolean playing=false;
    public volatile boolean working=false;
    public volatile boolean error=false;
	private final IBinder bind = new playerBinder();
	/**
	 * Tells the MP3 prepared listener to start once preparation completes. play sets it and stop
	 * clears it, so a stop during preparation leaves the prepared player idle.
	 */
	public boolean autostart = false;
	private boolean isMp3=false;
	public String url="";
	
	public class playerBinder extends Binder {
		player getService() { 
			return player.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return bind;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	private void init()
	{
		url =getResources().getString(R.string.url_streaming);
		// Builds a decoder only when an address is configured and the decoder for the current
		// format does not exist yet, so repeat calls reuse it. An empty url leaves both players
		// null, and the later play call then fails inside its try.
		if(url.equals("")==false&&((isMp3==true&&mediaPlayer==null)||(isMp3==false&&aacPlayer==null)))
		{
            working=true;
			if(isMp3)
			{
				try
				{
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setDataSource(url);
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer m) {
							working=false;
							if(autostart)
							{
								notif();
								autostart = false;
								playing=true;
								mediaPlayer.start();
							}
							else
								playing=false;
						}
					});



					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							playing=false;
							working=false;
							error=true;
							removeNotif();
							return false;
						}
					});
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START)
                                working=true;
                            else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END)
                                working=false;
                            return false;
                        }
                    });


				}
				catch(Exception ex)
				{
					// A failed setup leaves mediaPlayer null, so the next init tries again.
					mediaPlayer=null;
				}
			}
			else
			{
				aacPlayer = new AACPlayer( new PlayerCallback() {
					  // playerStarted marks the connection as in progress, not as playing; playing
					  // changes only when the feed callback reports audio.
					  public void playerStarted() {
						  playing=false;
                          working=true;
						  notif();
					  }
					  public void playerPCMFeedBuffer(boolean isPlaying,int audioBufferSizeMs, int audioBufferCapacityMs) {
						  // Reported repeatedly while decoding: playing mirrors isPlaying and
						  // working is its opposite, so the poller shows the spinner while the
						  // buffer refills.
						  playing=isPlaying;
                          working=isPlaying==false;
					  }
					  public void playerStopped(int perf) {
						  playing=false;
						  // This is the only place that clears error, which ends the activity
						  // poller's retries.
						  error=false;
						  working=false;
						  removeNotif();
					  }
					  public void playerException(Throwable t) {
						  playing=false;
						  working=false;
						  error=true;
						  removeNotif();
					  }
					  public void playerAudioTrackCreated(AudioTrack audioTrack) { }
                    public void playerMetadata(String key,String value)
                    {

                    }
				});
			}
		}
	}
	
	public void play()
	{
		init();
        try
        {
            if(isMp3) {
                working = true;
                autostart = true;
                mediaPlayer.prepareAsync();
            }
            else
            {
                // The current stream is stopped before playAsync, so each play starts the address
                // afresh.
                aacPlayer.stop();
                working=true;
                aacPlayer.playAsync(url);
            }
        }
        catch (Exception ex){}
	}
	public void stop()
	{
        try
        {
            // Only the MP3 branch clears playing and the notification here; for AAC those changes
            // come from the playerStopped callback.
            if (isMp3) {
                removeNotif();
                playing = false;
                mediaPlayer.stop();
            } else
                aacPlayer.stop();
        }
        catch (Exception ex){}
		autostart = false;
	}
	protected void notif() {
        try {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(android.R.drawable.ic_media_play)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText("Reproduciendo");

            // Tapping the notification opens MainActivity; the request code and flags are 0.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setOngoing(true);
            NotificationManager mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // notif and removeNotif use the same notification id, so posting and cancelling act on
            // one entry. setOngoing keeps the user from swiping it away.
            mgr.notify(998877, mBuilder.build());

        }
        catch(Exception ex){}
	}

	protected void removeNotif() {
		try
        {
            NotificationManager mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            mgr.cancel(998877);
        }
        catch(Exception ex){}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
