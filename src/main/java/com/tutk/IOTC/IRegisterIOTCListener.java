package com.tutk.IOTC;

import android.graphics.Bitmap;

/**
 * Gets each video frame that a camera's channel shows.
 */
public interface IRegisterIOTCListener {
	void receiveFrameData(Camera camera, int channel, Bitmap bitmap);
}
