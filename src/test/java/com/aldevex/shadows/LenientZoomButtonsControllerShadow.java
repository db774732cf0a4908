/*
 * Makes the zoom controller's enable and visibility calls do nothing under Robolectric.
 * Robolectric runs an @Implementation method in place of the framework one, but only in tests
 * whose configuration registers this shadow.
 */
package com.aldevex.shadows;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ShadowZoomButtonsController skips the real constructor, so the controller has no
 * ZoomControls and the real setZoomInEnabled()/setZoomOutEnabled()/setVisible() throw
 * NullPointerException; osmdroid's MapView calls them on every zoom change.
 */
@Implements(ZoomButtonsController.class)
public class LenientZoomButtonsControllerShadow extends ShadowZoomButtonsController {
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {}

	@Implementation
	protected void setVisible(boolean visible) {}
}
