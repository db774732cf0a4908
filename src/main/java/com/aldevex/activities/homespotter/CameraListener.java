/*
 * Callback contract for handing a Camera instance to an interested object.
 */
package com.aldevex.activities.homespotter;

import android.hardware.Camera;

public interface CameraListener {
	public void setCamera(Camera camera);
}
