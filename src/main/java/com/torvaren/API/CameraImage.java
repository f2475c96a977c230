/*
 * A throwaway activity with no layout of its own: onCreate launches the capture at once, and
 * onActivityResult finishes whatever came back.
 */
package com.torvaren.API;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

/** Takes a picture with the camera and leaves it in AppState.pendingAvatar for ViewMenu.onResume. */
public class CameraImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The capture intent names no output file, so the picture comes back as a Bitmap in the
		// "data" extra; a cancel or missing extras leaves pendingAvatar as it was.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			AppState.pendingAvatar = (Bitmap) data.getExtras().get("data");
		}
		finish();
	}
}
