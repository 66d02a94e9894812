/*
 * Forwards single-finger down, move and up touches, with their coordinates, to the UIInterface
 * given at construction, and reports every event as consumed.
 */
package org.landroo.ui;

import android.view.MotionEvent;

/** Turns a screen's touch events into the callbacks of its UIInterface. */
public class UI
{
	private UIInterface uiInterface;

	public UI(UIInterface uiInterface)
	{
		this.uiInterface = uiInterface;
	}

	public boolean tapEvent(MotionEvent event)
	{
		// Masking drops the pointer index, so extra fingers arrive as pointer actions and match
		// none of the cases.
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			uiInterface.onDown(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			uiInterface.onMove(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			uiInterface.onUp(event.getX(), event.getY());
			break;
		}
		return true;
	}
}
