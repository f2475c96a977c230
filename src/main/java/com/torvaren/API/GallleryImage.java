/*
 * Launches the gallery picker as soon as it is created, then reads the chosen image through the
 * content resolver and finishes in every case; a cancel, an empty result or an IOException leaves
 * pendingAvatar unchanged.
 */
package com.torvaren.API;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/** Picks a picture from the gallery and leaves it in AppState.pendingAvatar for ViewMenu.onResume. */
public class GallleryImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ACTION_PICK answers with the picked image's content URI in getData(), not with the image
		// data itself.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				// The image is decoded at full size; decodeStream yields null for data it cannot
				// decode, and that null is stored.
				AppState.pendingAvatar = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every path reaches this, so the activity never stays on screen after the picker closes.
		finish();
	}
}
