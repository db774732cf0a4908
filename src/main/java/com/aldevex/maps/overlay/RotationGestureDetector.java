/*
 * Tracks the angle of the line between the first two pointers and reports each change in degrees
 * to a listener. Each change is wrapped into the range -180 to 180, so crossing the atan2 seam
 * gives a small step.
 */
package com.aldevex.maps.overlay;

import android.view.MotionEvent;

public class RotationGestureDetector {
	public interface RotationListener {
		void onRotate(float deltaAngle);
	}

	private RotationListener listener;
	protected float	angle;

	public RotationGestureDetector(RotationListener listener) {
		this.listener = listener;
	}

	private float angleOf(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return (float) Math.toDegrees(Math.atan2(y, x));
	}

	public void onTouchEvent(MotionEvent event) {
		if(event.getPointerCount() == 2) {
			// When the second finger lands, the baseline is reset, so the first report is zero.
			if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				angle = angleOf(event);
			}

			float newAngle = angleOf(event);
			float deltaAngle = newAngle - angle;
			angle += deltaAngle;
			// E.g. going from 170 to -175 gives a raw delta of -345, which is reported as 15.
			if(deltaAngle > 180) {
				deltaAngle -= 360;
			} else if(deltaAngle < -180) {
				deltaAngle += 360;
			}

			listener.onRotate(deltaAngle);
		}
	}
}
