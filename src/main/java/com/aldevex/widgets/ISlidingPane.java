/*
 * Contract for sliding panes, met here by HorizontalSlidingPane: reading anchor indexes, positions
 * and content sizes, moving between anchors and setting listeners, with getDirection telling the
 * axis.
 */
package com.aldevex.widgets;

public interface ISlidingPane {
	enum Direction {
		HORIZONTAL,
		VERTICAL,
	}

	Direction getDirection();

	int getCurrentAnchorIndex();
	int getAnchorCount();
	boolean isCurrentAnchor(int anchorIndex);

	int getAnchorPosition(int anchorPosition);
	int getMaxContentSize();
	int getAnchorContentSize(int anchorPosition);

	void openToAnchor(int anchorIndex);
	void close();

	boolean isPaneOpen();

	void setOnHandleClickedListener(VerticalSlidingPane.OnHandleClickedListener l);
	void setOnHandleShowPressedListener(VerticalSlidingPane.OnHandleShowPressedListener l);

	void setOnPanePositionChangedListener(PageChangeListener l);
	void setOnPaneSizeChangedListener(HorizontalSlidingPane.OnPaneSizeChangedListener l);
}
