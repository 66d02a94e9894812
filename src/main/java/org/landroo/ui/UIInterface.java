/*
 * Declares the gesture callbacks a screen implements to receive touch input; UI calls only onDown,
 * onMove and onUp, so the tap, hold, swipe, zoom, rotate and finger-change callbacks get nothing
 * from it.
 */
package org.landroo.ui;

/** The gestures that UI reads out of a screen's touch events. */
public interface UIInterface
{
	public void onDown(float posX, float posY);

	public void onUp(float posX, float posY);

	public void onTap(float posX, float posY);

	public void onHold(float posX, float posY);

	public void onMove(float posX, float posY);

	public void onSwipe(int direction, float velocity, float x1, float y1, float x2, float y2);

	public void onDoubleTap(float posX, float posY);

	public void onZoom(int mode, float posX, float posY, float dist, float distX, float distY);

	public void onRotate(int mode, float posX, float posY, float angle);

	public void onFingerChange();
}
