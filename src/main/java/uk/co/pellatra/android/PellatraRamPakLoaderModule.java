/*
 * All the work happens in the constructor: it opens the named asset as a file descriptor, calls
 * loadRamPak, and closes the descriptor. An asset that cannot be opened this way logs its
 * IOException and loads nothing.
 */
package uk.co.pellatra.android;

import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Opens the game's data pack, an uncompressed asset, and hands it to the engine as a descriptor
 * with the offset and length of the pack inside it. Nothing keeps this module, so the engine
 * loads the pack during the call; the descriptor is closed after it.
 */
public class PellatraRamPakLoaderModule
{
	public PellatraRamPakLoaderModule( PellatraActivity activity, String ramPakName )
	{
		try
		{
			// openFd works only on assets stored uncompressed; a compressed one throws here, and
			// the catch below only logs it.
			AssetFileDescriptor ramPak = activity.getAssets().openFd( ramPakName );
			loadRamPak( ramPak.getFileDescriptor(), ramPak.getStartOffset(), ramPak.getLength() );
			ramPak.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}
	
	public native void loadRamPak( FileDescriptor fd, long offset, long length );
}
