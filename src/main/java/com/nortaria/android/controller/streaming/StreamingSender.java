/*
 * Uploads a locally stored MP3 to a relay server for a sharing room, and on request plays the same
 * song locally while it reports progress. send() ends any earlier transfer and then starts a
 * worker thread. The worker connects, writes the share key, waits for an "OK" line and copies a
 * tag-stripped temporary copy of the file to the socket. play() drives a MediaPlayer under
 * transient audio focus, and all listener events go through StreamingUtils, posted on mHandler.
 * The shared mIsCancelled flag lets stop(), a new send() or a received broadcast end both the
 * upload and playback.
 */
package com.nortaria.android.controller.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.BroadcastController;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.nortaria.android.controller.music.LocalMusicInfoController;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.models.Music;
import com.nortaria.android.service.MusicBroadcastReceiver;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

public class StreamingSender {
	AudioManager mAudioManager;
	String mRoomId;
	String mShareKey;
	private Long mSongId;
	Thread mThread;
	Socket mSocketClient;
	OutputStream mOutputStream;
	BufferedReader mBufferedReader;
	/**
	 * Relay address the worker connects to; BUFFER_SIZE is both the read chunk size and the
	 * BufferedInputStream buffer size.
	 */
	private final String SERVER_IP = "relay.streaming.example";
    private final int SERVER_PORT = 8080;
    private final int BUFFER_SIZE = 8192;
	private Context mContext;
	/**
	 * Read by posted progress runnables, so each percent is computed from the values current when
	 * the runnable runs, not when it was posted.
	 */
	long mTotalSize,mTotalSend;
	/**
	 * mTempFile is a new timestamp name for each send(); getAudioStream() builds the cache path
	 * from it, and sendAudio() and stop() delete that file.
	 */
	private String mTempFile = "";
	private String mTempFilePath = "";
	long mBitrate = 1;
	/**
	 * Bound to the constructing thread's Looper, so every posted runnable, including listener
	 * calls from the worker thread, runs on that thread.
	 */
	private Handler mHandler = new Handler();
	public static final int MODE = 1;
	/**
	 * These are static, so every sender instance shares them; the player and audio focus callbacks
	 * also change isPlaying.
	 */
	public static boolean isPlaying = false;
	public static String currentRoomId = "";
	MediaPlayer mMediaPlayer;
	/**
	 * Only a transient focus loss sets this, so a later focus gain restarts only playback that
	 * this sender paused.
	 */
	boolean mPausedByTransientLossOfFocus=false;
	/**
	 * Main player state saved at send(); the completion listener uses it to decide whether to
	 * resume that player.
	 */
	boolean mWasPlaying = false;
	/**
	 * Polled by the worker's read and send loops; stop() sets it to end a running transfer.
	 */
	private boolean mIsCancelled = false;
	public AudioManager.OnAudioFocusChangeListener mAudioFocus;

	public StreamingSender(Context context){
		mContext = context;
		mThread = null;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The receiver is registered here and removed only in finalize(), so it is active for this
		// object's whole lifetime.
		registerReceiver();
	}

    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }

    /**
     * Replaces any running transfer: the old thread is flagged and joined, its socket closed and
     * stop() called. The flag is reset to false after stop() because stop() sets it true, and the
     * new worker would otherwise leave its loops at once.
     */
    public void send(String room_id,String share_key,Long song_id) {
		currentRoomId = room_id;
		mWasPlaying = MusicBroadcastReceiver.mPlayerIsPlaying;//backup state
		mSongId = song_id;
		mShareKey = share_key;
		mRoomId = room_id;
		if(mThread != null){
			mIsCancelled = true;
			try {
				mThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			mThread = null;
		}
		if( mSocketClient != null ){
			try {
				mSocketClient.close();
				mSocketClient = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stop();
		StreamingUtils.onSendStart(room_id);
		//initialize
		mIsCancelled = false;
		// Milliseconds since the epoch name the temp copy, e.g. a time of 1234567 gives
		// "1234567.mp3".
		mTempFile = new Date().getTime() + ".mp3";
		MusicShareHelper.newInstance(mContext).connecting(mShareKey, mRoomId);
		mThread = new Thread(new Runnable(){
			@Override
			public void run() {
			      try {
			    	  // From here the code runs on the worker thread: resolve the host, connect,
			    	  // then send the share key.
			    	  InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
			          mSocketClient = new Socket(serverAddr, SERVER_PORT);
		               
			          mOutputStream = mSocketClient.getOutputStream();
			          mBufferedReader = new BufferedReader(new InputStreamReader(mSocketClient.getInputStream()));
			          sendShareKey(mOutputStream);
			          //wait until the relay answers OK
			          while(true && !mIsCancelled){
			        	  String message = mBufferedReader.readLine();
			        	  if(message == null){
			        		  break;
			        	  }
			        	  if(message != null && message.equals("OK")){
			        		  //start sending music
							  sendAudio();
			        		  mBufferedReader.close();
			        		  break;
			        	  }
			          }
			        
			          // Reached after a finished send, a closed connection or a cancellation;
			          // closing a socket's output stream also closes the socket.
			          mOutputStream.flush();
			          mOutputStream.close();
			          if(mSocketClient != null){
			        	  mSocketClient.close();
			          }
			      } catch (IOException e1) {
						// Connection and I/O failures are reported for the room id that was
						// captured when send() was called.
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								StreamingUtils.onSendError(room_id);
							}
						});
						e1.printStackTrace();
			      } catch (InterruptedException e) {
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								StreamingUtils.onSendError(room_id);
							}
						});
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}
	
	/**
	 * Writes the key as raw UTF-8 with no length or newline, and flushes it before the worker
	 * starts reading replies; errors are only printed.
	 */
	private void sendShareKey(OutputStream out){
		try {
			byte[] utf8bytes = mShareKey.getBytes("UTF-8");
			out.write(utf8bytes);
			out.flush();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the temp file to the socket in BUFFER_SIZE chunks, posts a percent after each chunk,
	 * then posts onSendDone. A null stream ends with an unsupported-format toast and no done or
	 * error event.
	 */
	private void sendAudio() throws InterruptedException{	
		InputStream audio = getAudioStream(mSongId);
		if(audio == null){
			mHandler.post(new Runnable(){
				@Override
				public void run(){
					String str = SharyApplication.getContext().getResources().getString(R.string.error_message_unsupport_file_format_for_sharing);
					showToastErrorMessage(str);
				}
			});
			return;
		}
		try{
      		DataOutputStream outputStream = new DataOutputStream(mSocketClient.getOutputStream());
    		byte[] buffer = new byte[BUFFER_SIZE];
    	    int readBytes = 0;
    	    mTotalSize = audio.available();
    	    mTotalSend = 0;
    	  	BufferedInputStream bis = new BufferedInputStream(audio,BUFFER_SIZE);
    	  	// Cancellation is checked after each read, so stop() or a new send() ends the copy
    	  	// within one more chunk.
    	  	while( (readBytes = bis.read(buffer)) != -1 && !mIsCancelled){
				outputStream.write(buffer, 0 , readBytes);
				mTotalSend += readBytes;
				mHandler.post(new Runnable(){
					public void run() {
						// The percent is rounded up: 8192 of 20000 bytes gives 40.96, reported as
						// 41.
						StreamingUtils.onSending(mRoomId,(int)Math.ceil(((float)mTotalSend/(float)mTotalSize)*100f));
					}
				});
				// A 10 ms pause per 8192-byte chunk caps the rate at about 800 KB per second.
				Thread.sleep(10);
			}
			outputStream.flush();
			audio.close();
		}	catch(IOException e){
			e.printStackTrace();
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					StreamingUtils.onSendError(mRoomId);
				}
			});
			return;
		}finally{
			//delete temp file
			if(new File(mTempFilePath).exists()){
				new File(mTempFilePath).delete();
			}
		}
		// Posted after a normal end and after a cancellation alike.
		mHandler.post(new Runnable(){
			public void run() {
				StreamingUtils.onSendDone(mRoomId);
			}
		});
	}
	
	/**
	 * Returns a stream over a copy of the song with all custom, ID3v1 and ID3v2 tags removed and
	 * an empty ID3v1 tag set. It returns null for an unknown path, a non-mp3 extension, or a read
	 * or tag error.
	 */
	private InputStream getAudioStream(long song_id){
		InputStream stream = null;
		try {
			String filePath = LocalMusicInfoController.getFilePath(song_id);
			if(filePath == null){
				String message = mContext.getResources().getString(R.string.msg_file_not_exist);
				showToastErrorMessage(message);
			}else{
				// Lower-casing first means "MP3" also passes.
				String ext = FileUtils.getFileExtension(filePath).toLowerCase();
				if(ext.equals("mp3")){
					Mp3File mp3file = new Mp3File(filePath,true);
					mBitrate = mp3file.getLengthInSeconds();
					mp3file.removeCustomTag();
					mp3file.removeId3v1Tag();
					mp3file.removeId3v2Tag();
					ID3v1 id3v1Tag = new ID3v1Tag();
					mp3file.setId3v1Tag(id3v1Tag);
					mTempFilePath = CommonUtils.getCacheDir() + "/" + mTempFile;
					try {
						mp3file.save(mTempFilePath);
					} catch (NotSupportedException e) {
						e.printStackTrace();
					}
					Uri uri = Uri.fromFile(new File(mTempFilePath));
					stream = mContext.getContentResolver().openInputStream(uri);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnsupportedTagException e) {
			e.printStackTrace();
		} catch (InvalidDataException e) {
			e.printStackTrace();
		}
		return stream;
	}
	
	
	/**
	 * Acts only when the key and room match the last send(). It pauses the main player and plays
	 * the local file for mSongId, not the relay stream.
	 */
	public void play(String share_key,String room_id){
		if(!mShareKey.equals(share_key) || !mRoomId.equals(room_id))
			return;
		BroadcastController.sendMusicPause();
		Uri dataUri = Music.getFilePathUri(mContext, mSongId);
		// With no local file, stop() releases everything and reports play done.
		if (dataUri == null) {
			stop();
			return;
		}
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(mContext,dataUri);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer player,int what, int extra) {
					isPlaying = false;
					StreamingUtils.onPlayDone(room_id);
					// Returning false makes MediaPlayer also call the completion listener after an
					// error.
					return false;
				}
			});
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer player) {
					isPlaying = true;
					player.seekTo(0);
					player.start();
					// The first progress report comes one second after playback starts.
					mHandler.postDelayed(runnablePlayProgress,1000);
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer player) {
					isPlaying = false;
					if(mWasPlaying)
						MusicUtils.play(mContext);
					StreamingSender.this.stop();
				}
			});
			mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
				@Override
				public void onBufferingUpdate(MediaPlayer mp,int percent) {
					StreamingUtils.onBuffering(room_id, percent);
				}
			});
			// Every case is ignored once stop() has cleared mMediaPlayer.
			mAudioFocus = new AudioManager.OnAudioFocusChangeListener() {
				public void onAudioFocusChange(int focusChange) {
					if(mMediaPlayer == null)
						return;
					switch(focusChange){
						case AudioManager.AUDIOFOCUS_GAIN:
							// Restarts only after a transient pause; otherwise it restores full
							// volume after ducking.
							if(!isPlaying && mPausedByTransientLossOfFocus){
								mMediaPlayer.start();
							}else{
								mMediaPlayer.setVolume(1.0f,1.0f);
							}
							isPlaying = true;
							break;
						case AudioManager.AUDIOFOCUS_LOSS:
							// Clearing the flag means a later gain will not restart the stopped
							// player.
							mPausedByTransientLossOfFocus = false;
							if(isPlaying)
								mMediaPlayer.stop();
							isPlaying = false;
							break;
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							if(isPlaying) 
								mMediaPlayer.pause();
							isPlaying = false;
							mPausedByTransientLossOfFocus = true;
							break;
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							// Ducks to 20% volume, and a later gain restores 1.0.
							mMediaPlayer.setVolume(0.2f,0.2f);
							mPausedByTransientLossOfFocus = false;
							break;
					}
				}
			};
			// Preparation and equalizer setup happen only when focus is granted; a refusal
			// releases the player through stop().
			int result = mAudioManager.requestAudioFocus(mAudioFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		       
			if(result==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				mMediaPlayer.prepareAsync();
				MusicUtils.initEqualizer(mMediaPlayer, mContext);
			}else{
				stop();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reports position and duration in milliseconds every second while playing. The first tick
	 * that finds playback ended reports play done and does not reschedule.
	 */
	private Runnable runnablePlayProgress = new Runnable(){
		public void run() {
			// Removing itself first keeps at most one copy queued.
			mHandler.removeCallbacks(this);
			if(mMediaPlayer != null && isPlaying){
				StreamingUtils.onProgressChanged(mRoomId, mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
				mHandler.postDelayed(this,1000);
			}else{
				StreamingUtils.onPlayDone(mRoomId);
				mHandler.removeCallbacks(this);
			}
		}
	};

	/**
	 * Ends local playback and any running upload: it releases the player, abandons focus, sets
	 * mIsCancelled, deletes the temp file and reports play done.
	 */
	public void stop() {
		isPlaying = false;
		mHandler.removeCallbacks(runnablePlayProgress);
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mAudioFocus != null) {
			mAudioManager.abandonAudioFocus(mAudioFocus);
			mAudioFocus = null;
		}
		mIsCancelled = true;
		if(new File(mTempFilePath).exists()){
			new File(mTempFilePath).delete();
		}
		StreamingUtils.onPlayDone(mRoomId);
	}

	/**
	 * Null means not registered; registerReceiver() creates it only once.
	 */
	BroadcastReceiver mBroadcastReceiver;
	private void registerReceiver() {
		if (mBroadcastReceiver == null) {
			IntentFilter f = new IntentFilter();
			f.addAction("com.nortaria.android.music.playstate_changed");
			f.addAction("com.nortaria.android.streaming.cmd.stop");
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// When the main player starts, the shared playback stops.
					if (action.equals("com.nortaria.android.music.playstate_changed")) {
						boolean isPlaying = MusicBroadcastReceiver.mPlayerIsPlaying;
						if (isPlaying) {
							StreamingSender.this.stop();
						}
					}else if(action.equals("com.nortaria.android.streaming.cmd.stop")){
						StreamingSender.this.stop();
					}
				}
			};
			mContext.registerReceiver(mBroadcastReceiver, f);
		}
	}

	private void unregisterReceiver() {
		if (mBroadcastReceiver != null) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}
	
	/**
	 * Posting lets the worker thread show a toast through the handler's thread.
	 */
	private void showToastErrorMessage(final String message){
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
