package twig.nguyen.cageitall.touch;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Tracks pointers across one gesture from the first down to the last up, and turns one-finger
 * moves into drag events.
 */
public class MouseState {
	protected MouseStateListener listener;
	public int pointerCount;
	/** Used for determining if this was actually a tap, or a press and drag */
	private int maxPointerCountThisTouchDown;

	public MouseState(MouseStateListener listener) {
		this.listener = listener;
	}

	/**
	 * Drag callbacks fire first. The listener's own onTouchEvent is always called last, and its
	 * result is returned.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		boolean wasDragging;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isMouseDown = true;
			pointers.add(new PointF(event.getX(pointerCount), event.getY(pointerCount)));
			pointerCount++;
			maxPointerCountThisTouchDown = Math.max(maxPointerCountThisTouchDown, event.getPointerCount());

			// origin is kept from the first down until the final up, and drag distance is measured
			// from it.
			if (origin == null) {
				origin = new PointF(event.getX(0), event.getY(0));
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			pointers.add(new PointF(event.getX(pointerCount), event.getY(pointerCount)));
			pointerCount++;
			maxPointerCountThisTouchDown = Math.max(maxPointerCountThisTouchDown, event.getPointerCount());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pointerCount--;
			pointers.remove(pointerCount);
			break;
		case MotionEvent.ACTION_MOVE:
			wasDragging = isDragging;
			// Only one finger
			isDragging = isMouseDown && maxPointerCountThisTouchDown == 1;
			for (int i = 0; i < pointerCount; i++) {
				PointF p = pointers.get(i);
				p.x = event.getX(i);
				p.y = event.getY(i);
			}

			// Undo dragging if the cursor returned to original location
			if (isDragging) {
				double distance = Math.hypot(Math.abs(origin.x - pointers.get(0).x),
						Math.abs(origin.y - pointers.get(0).y));
				// The check is exact equality, so a drag starts as soon as the first pointer is
				// off origin.
				if (distance == 0) {
					isDragging = false;
				}
			}

			// Fire drag start when a drag begins, otherwise drag while dragging
			if (wasDragging != isDragging && isDragging) {
				listener.onDragStart(this, event);
			} else {
				if (isDragging) {
					listener.onDrag(this, event);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			wasDragging = isDragging;
			isMouseDown = false;
			isDragging = false;

			// onDragEnd fires only if a drag was active when the last finger lifted or the gesture
			// was cancelled.
			if (wasDragging != isDragging) {
				listener.onDragEnd(this, event);
			}
			// An up lifts the last pointer; a cancel drops every pointer still down.
			pointerCount = 0;
			pointers.clear();

			// Reset so that the next gesture starts counting from zero.
			maxPointerCountThisTouchDown = 0;
			origin = null;

			break;
		default:
		}
		// Notify listener as well
		return listener.onTouchEvent(this, event);
	}

	public boolean isMultiTouch() {
		return pointerCount > 1;
	}

	/**
	 * Check if the most recently ended drag was actually multi-touch This looks at the most recent drag operation's
	 * number of pointers pressed, not just the final up pointer
	 */
	public boolean wasMultitouch() {
		return maxPointerCountThisTouchDown > 1;
	}

	/** True while the user presses on the screen */
	public boolean isMouseDown;
	/** True while the user drags the screen with one finger */
	public boolean isDragging;
	public PointF origin;
	/**
	 * Locations of the active pointers, in press order
	 */
	public ArrayList<PointF> pointers = new ArrayList<PointF>();

	/** Default event types fired by MouseState. */
	public static interface MouseStateListener {
		/** A mouse-event type was detected. May want to check ev for more info */
		public boolean onTouchEvent(MouseState state, MotionEvent ev);

		/** mouse-drag started */
		public void onDragStart(MouseState state, MotionEvent ev);

		/** mouse-drag during mouse-move */
		public void onDrag(MouseState state, MotionEvent ev);

		/** mouse-drag ended */
		public void onDragEnd(MouseState state, MotionEvent ev);
	}
}
