/*
 * Offers native code two playback paths. One is a streaming PCM AudioTrack, set up with initAudio
 * and filled through writeBuffer. The other is a MediaPlayer for music files loaded from the app's
 * assets. The class is a daemon Thread whose priority pauseAudio lowers and resumeAudio raises.
 * The activity calls startAudio on start and deinitAudio on destroy. The music methods and
 * writeBuffer are synchronized on the same instance, so they never run at the same time.
 */
package uk.co.pellatra.android;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.io.IOException;

public class PellatraAudioModule extends Thread
{
	private PellatraActivity activity;
	private MediaPlayer musicPlayer;
	private AudioTrack audioTrack;
	private int bufferSize;
	
	public PellatraAudioModule( PellatraActivity activityIn )
	{
		super( "PellatraAudioModule" );
		activity = activityIn;
		audioTrack = null;
		setPriority( Thread.MAX_PRIORITY );
		setDaemon( true );
		bindModule();
	}
	
	public native void bindModule();
	
	public void deinitAudio()
	{
		if( null != audioTrack )
		{
			// Releasing and nulling the track lets a later initAudio build a new one.
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	/**
	 * @param bufSize - The buffer size requested might be overridden if the hardware requires a larger buffer, a lower buffer
	 * 			will never be accepted.  
	 * @return The buffer size.
	 */
	public int initAudio( int samplesPerSecond, int channels, int dataType, int bufSize  )
	{
		// Only the first call builds the track. Later calls ignore their arguments and return the
		// size kept from that first call.
		if( null == audioTrack )
		{
			int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			int encoding = AudioFormat.ENCODING_PCM_8BIT;
			
			// channels 1 selects mono and any other value stereo. dataType 1 selects 16-bit PCM
			// and any other value 8-bit.
			if( channels == 1 )
			{
				channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			}
			
			if( dataType == 1 )
			{
				encoding = AudioFormat.ENCODING_PCM_16BIT;
			}
			
			bufferSize = bufSize;
			
			int hardwareMin = AudioTrack.getMinBufferSize( samplesPerSecond, channelConfig, encoding);
			
			// The larger of the request and the hardware minimum is kept. For example, a request
			// of 2048 with a minimum of 4096 gives 4096.
			if( hardwareMin > bufSize )
			{
				bufferSize = hardwareMin;
			}
			
			audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, samplesPerSecond, channelConfig, 
					encoding, bufferSize, AudioTrack.MODE_STREAM );
		}
		
		return bufferSize;
	}
	
	public synchronized void loadMusic( String musicFilePath, float volume, boolean looping )
	{
	    if( musicPlayer != null )
		{
	    	// Any previous player is stopped and released before the new one replaces it.
	    	stopMusic();
		}
		
		musicPlayer = new MediaPlayer();
		    
		try
		{
			AssetFileDescriptor aFD = activity.getAssets().openFd( musicFilePath );
			musicPlayer.setDataSource( aFD.getFileDescriptor(), aFD.getStartOffset(), aFD.getLength() );
			aFD.close();
			musicPlayer.prepare();
			musicPlayer.setLooping( looping );
			musicPlayer.setVolume( volume, volume );
		} 
		catch (IOException e) 
		{
			// Failures are only printed, and musicPlayer still refers to the new player.
			e.printStackTrace();
		}
	}
	
	public void pauseAudio()
	{
		setPriority( Thread.MIN_PRIORITY );
		if( null != audioTrack )
		{
			audioTrack.pause();
		}
	}
	    
	public synchronized void pauseMusic()
	{
		if( musicPlayer != null )
		{
			musicPlayer.pause();
		}
	}

	public synchronized void playMusic() 
	{
		if( musicPlayer != null ) 
		{
			musicPlayer.start();
		}
	}

	public void resumeAudio()
	{
		setPriority( Thread.MAX_PRIORITY );
		if( null != audioTrack )
		{
			audioTrack.play();
		}
	}
		
	public void startAudio()
	{
		if( null != audioTrack )
		{
			audioTrack.play();
		}
	}

	    
	public synchronized void stopMusic()
	{
		if( musicPlayer != null )
		{
			musicPlayer.stop();
			musicPlayer.release();
			musicPlayer = null;
		}
	}
	
	public synchronized int writeBuffer( short buffer[] )
	{
		// Always writes bufferSize elements from the start of the array. The caller's array must
		// be at least that long, and initAudio must have run first.
		return audioTrack.write( buffer, 0, bufferSize );
	}
}
