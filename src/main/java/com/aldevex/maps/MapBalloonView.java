/*
 * Draws the marker balloon itself instead of using a background drawable. The constructor turns
 * density into pointer and corner sizes and enables onDraw, setContentView keeps at most one
 * child, and setPointerPosition moves the pointer between edges by shifting padding so the child
 * stays inside the body. onDraw reads the pointer position, offset and padding back to fill and
 * outline the rounded body and the pointer triangle, clamping the tip away from the corners.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aldevex.R;

/**
 * The bubble shown over a selected map marker: a rounded body holding one content view, with a
 * pointer at the top or bottom edge that points at the marker. The body is inset from the sides
 * by balloon_side_margin; the pointer offset is measured from that inset.
 */
public class MapBalloonView extends FrameLayout {

	public enum PointerPosition {
		TOP,
		BOTTOM
	}

	private static final int BODY_COLOR = 0xFFFFFFFF;
	private static final int BORDER_COLOR = 0xFF9E9E9E;

	/**
	 * Left and right padding; the body is inset by it on both sides, leaving transparent margins.
	 */
	private final int sideMargin;
	private final int pointerSize;
	private final float cornerRadius;
	/**
	 * The paint and path are reused by every onDraw, switching between fill and stroke, so drawing
	 * allocates neither.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	private View contentView;
	private PointerPosition pointerPosition = PointerPosition.BOTTOM;
	private int pointerOffset;

	public MapBalloonView(Context context) {
		this(context, null);
	}

	public MapBalloonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		sideMargin = getResources().getDimensionPixelSize(R.dimen.balloon_side_margin);
		// A 10dp pointer; e.g. at density 2 it is 20px, which is also the padding on the pointer's
		// edge.
		pointerSize = Math.round(10 * density);
		cornerRadius = 4 * density;
		// FrameLayout skips onDraw by default; without this the body and pointer would never be
		// painted.
		setWillNotDraw(false);
		// Runs before any position is set, so the default BOTTOM padding applies from the start.
		applyPadding();
	}

	public void setContentView(View view) {
		// Setting the current view again does nothing, so it is not removed and re-added.
		if (view == contentView) {
			return;
		}
		removeAllViews();
		contentView = view;
		if (view != null) {
			// A view can have only one parent and addView throws otherwise, so it is detached from
			// any former parent first.
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * offsetX is the marker's x position relative to the left edge of the body.
	 */
	public void setPointerPosition(PointerPosition position, int offsetX) {
		pointerPosition = position;
		pointerOffset = offsetX;
		applyPadding();
		invalidate();
	}

	private void applyPadding() {
		// the pointer takes the same room at either edge, so the measured size does not change with it
		int top = pointerPosition == PointerPosition.TOP ? pointerSize : 0;
		int bottom = pointerPosition == PointerPosition.BOTTOM ? pointerSize : 0;
		setPadding(sideMargin, top, sideMargin, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Vertically the body spans the padded area, leaving the pointer's strip empty at the top
		// or bottom.
		RectF body = new RectF(sideMargin, getPaddingTop(), width - sideMargin, height - getPaddingBottom());
		// Before layout, or when the view is no wider than twice the side margin, there is nothing
		// to draw.
		if (body.width() <= 0 || body.height() <= 0) {
			return;
		}

		// The tip stays at least a corner radius plus the pointer half-width from each side so the
		// triangle's base lies on the straight edge; e.g. at density 2 with a 20px margin in a
		// 300px view the tip ranges from 48 to 252. If the body is too narrow, Math.max makes minX
		// win.
		float minX = body.left + cornerRadius + pointerSize;
		float maxX = body.right - cornerRadius - pointerSize;
		// The offset is measured from the body's left edge, so sideMargin is added to get view
		// coordinates.
		float tipX = Math.max(minX, Math.min(maxX, sideMargin + pointerOffset));

		float baseY = pointerPosition == PointerPosition.TOP ? body.top : body.bottom;
		// The tip reaches the very edge of the view, inside the padding strip kept for it.
		float tipY = pointerPosition == PointerPosition.TOP ? 0 : height;
		path.reset();
		path.moveTo(tipX - pointerSize, baseY);
		path.lineTo(tipX, tipY);
		path.lineTo(tipX + pointerSize, baseY);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(BODY_COLOR);
		canvas.drawRoundRect(body, cornerRadius, cornerRadius, paint);
		canvas.drawPath(path, paint);
		// The outline is stroked after the fill so it lies on top of it.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(BORDER_COLOR);
		canvas.drawRoundRect(body, cornerRadius, cornerRadius, paint);
		canvas.drawPath(path, paint);
	}
}
