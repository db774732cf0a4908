package com.aldevex.shadows;

import android.widget.ZoomButtonsController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own ShadowZoomButtonsController skips the real constructor, so the
 * controller has no ZoomControls/container and the real setZoomInEnabled()/setVisible()
 * throw NullPointerException. osmdroid's MapView calls them on every zoom change.
 * Registered for all tests in src/test/resources/robolectric.properties (shadows=...).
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
