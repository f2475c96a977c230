/*
 * Keeps a single game save as raw bytes in an app-private file named save_data, read and written
 * for the native code bound in initialize. initialize must run first, because every method uses
 * the stored activity.
 */
package uk.co.pellatra.android;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PellatraSaveDataUtilityModule
{
	private static PellatraSaveDataUtilityModule instance = null;
	private PellatraActivity activity;
	
	private PellatraSaveDataUtilityModule()
	{
		activity = null;
	}
	
	public static PellatraSaveDataUtilityModule getInstance()
    {
		if( null == instance )
		{
			instance = new PellatraSaveDataUtilityModule();
		}
    	
		return instance;
    }
	
	public final void initialize( PellatraActivity activityIn )
	{
		activity = activityIn;
		
        bindModule();
	}
	
	public native void bindModule();
	
    public boolean checkGameData()
    {
    	boolean exists = false;
    	
    	try
    	{
    		// Existence is tested by opening the file. Any IOException, including file-not-found,
    		// gives false.
    		FileInputStream fileInput = activity.openFileInput( "save_data" );
    		fileInput.close();
    		exists = true;
    	}
    	catch( IOException e )
    	{
    		//not found
    	}    	
    	
    	return exists;
    }
    
    public byte[] loadGameData( int bufferSize )
    {
    	// The array has the requested size whatever the file holds, and one read fills it from the
    	// start. For example, a 40-byte file read into 64 bytes leaves the last 24 as zero. On
    	// failure the whole array stays zero.
    	byte[] result = new byte[ bufferSize ];
    	
    	try
    	{
    		FileInputStream fileInput = activity.openFileInput( "save_data" );
    		fileInput.read( result );
    		fileInput.close();
    	}
    	catch( IOException e )
    	{
    		//not loaded
    	}    	
    	
    	return result;
    }
    
    public void saveGameData( byte[] buffer)
    {
    	try
    	{
    		// MODE_PRIVATE replaces any earlier contents rather than appending. The inner finally
    		// closes the stream even when the write fails.
    		FileOutputStream fileOutput = activity.openFileOutput( "save_data", 
    				Context.MODE_PRIVATE );
    		try
    		{
    			fileOutput.write( buffer );
    		}
    		finally
    		{
    			fileOutput.close();
    		}
    	}
    	catch( IOException e )
    	{
    		e.printStackTrace();
    	}    	
    }
}
