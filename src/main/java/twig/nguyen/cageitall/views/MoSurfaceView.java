/*
 * Draws a photo scaled to fit the surface and overlays a moustache drawable on each detected or
 * added face, letting the user select, drag, pinch-scale and rotate the overlays and choose
 * templates from the menu. setFilename must run before the surface reports its size, because
 * surfaceChanged scales backgroundImage and runs face detection on it. Touches pass through
 * onTouchEvent to MouseState, whose callbacks land in MouseStateHandler, and to the
 * ScaleGestureDetector, whose callbacks land in ScaleGestureListener; both edit selectedMo. The
 * moustaches list and selectedMo are shared under the mSurfaceHolder lock, and restoreState leaves
 * oldBackgroundSize set so the next surfaceChanged can rescale the restored geometry.
 */
package twig.nguyen.cageitall.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import twig.nguyen.cageitall.G;
import twig.nguyen.cageitall.R;
import twig.nguyen.cageitall.Utils;
import twig.nguyen.cageitall.activities.ResultActivity;
import twig.nguyen.cageitall.data.Dimension;
import twig.nguyen.cageitall.data.DimensionF;
import twig.nguyen.cageitall.data.Moustache;
import twig.nguyen.cageitall.data.MoustacheTemplate;
import twig.nguyen.cageitall.touch.MouseState;

public class MoSurfaceView extends SurfaceView 
	implements SurfaceHolder.Callback {
	
	/**
	 * Bundle keys shared by saveState and restoreState; the filename key is written inline in
	 * both.
	 */
	private static final String KEY_MOUSTACHES = "moustaches";
	private static final String KEY_CURRENT_DIMENSION_W = "currentBitmapW";
	private static final String KEY_CURRENT_DIMENSION_H = "currentBitmapH";
	private static final String KEY_SELECTED_MO = "selectedMo";
	private ScaleGestureListener detectScaleHandler;
	/**
	 * Screen position of the second finger when it touched down; onScale measures rotation from
	 * the line between mouseState.origin and this point, and it is cleared on ACTION_UP.
	 */
	private PointF pointer2Origin;
	private MouseStateHandler mouseStateHandler;

	private Bitmap backgroundImage;
	private Context mContext;

	protected int mCanvasHeight = 1;
	protected int mCanvasWidth = 1;
	private boolean mIdle = true;
	/**
	 * Held together with the holder lock only while doDraw runs, always taken after
	 * mSurfaceHolder.
	 */
	private final Object mRunLock = new Object();
	private Paint paint;
	private String inputFilename;
	/**
	 * Bitmap size stored by saveState; non-null only from restoreState until the next
	 * surfaceChanged uses it to map moustache coordinates.
	 */
	private Dimension oldBackgroundSize;
	
	private ScaleGestureDetector detectScale;
	private SurfaceHolder mSurfaceHolder;
	private MouseState mouseState;
	/**
	 * Kept sorted by Moustache's own ordering after drags, pinches and additions, so list order
	 * sets both the draw order and the left/right menu cycling.
	 */
	private ArrayList<Moustache> moustaches;
	/**
	 * Either null or an element of moustaches; doDraw gives it the yellow outline.
	 */
	private Moustache selectedMo;
	/**
	 * Only the two-argument constructor registers the holder callback and builds the paint and
	 * gesture detectors; this one and the single-argument one leave those fields null.
	 */
	public MoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MoSurfaceView(Context context) {
		super(context);
	}
	
	public MoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);

		mContext = context;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2);
		setFocusable(true);
		
		detectScaleHandler = new ScaleGestureListener();
		detectScale = new ScaleGestureDetector(getContext(), detectScaleHandler);
		mouseStateHandler = new MouseStateHandler();
		mouseState = new MouseState(mouseStateHandler); 
	}

	public void doStart() {
		
		synchronized (mSurfaceHolder) {
		}
	}

	/**
	 * Marks the view as idle.
	 */
	public void pause() {
		synchronized (mSurfaceHolder) {
			if (! mIdle) {
				mIdle = true;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus) {
			pause();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Scales the bitmap to fit the new surface through Utils.resizeScale; an odd truncated
		// width is bumped by one, e.g. 481.3 becomes 482.3 and is cast to 482.
		synchronized (holder) {

			mCanvasWidth = width;
			mCanvasHeight = height;

			DimensionF newSize = Utils.resizeScale(
					backgroundImage.getWidth(), backgroundImage.getHeight(), width, height);
			
			
			if( ((int) newSize.w) % 2 != 0) {
				newSize.w += 1;
			}
			

			// Each call rescales the already-scaled bitmap rather than the loaded original.
			backgroundImage = Bitmap.createScaledBitmap(backgroundImage,
					(int) newSize.w, (int) newSize.h, true);
	
			// Restored moustaches are still in the saved bitmap's coordinates; a saved 400x300 and
			// a new 800x600 give a scale of 2, moving a midpoint at (100, 50) to (200, 100).
			if (oldBackgroundSize != null) {
				Matrix m = new Matrix();
				
				m.postScale(
						(float) backgroundImage.getWidth() / oldBackgroundSize.w,
						(float) backgroundImage.getHeight() / oldBackgroundSize.h);
				
			
				RectF rect = new RectF();
				// Reused as the output buffer for each mapped point.
				float[] point = new float[2];
				for (Moustache mo : moustaches) {
					// adjust moustache rect
					m.mapRect(rect, new RectF(mo.rect));
					Utils.copyRectFToRect(rect, mo.rect);
					
					// adjust moustache rectBitmap
					m.mapRect(mo.rectBitmap);
					
					// adjust midpoint
					m.mapPoints(point, new float[] { mo.midpoint.x, mo.midpoint.y });
					mo.midpoint.x = point[0];
					mo.midpoint.y = point[1];
					
					// adjust pivotPoint
					m.mapPoints(point, new float[] { mo.pivotPoint.x, mo.pivotPoint.y });
					mo.pivotPoint.x = point[0];
					mo.pivotPoint.y = point[1];
					
				}
				// Cleared so the restored geometry is scaled only once.
				oldBackgroundSize = null;
			}
		}

		// Faces are detected only when no list was restored; the middle face is preselected, so 5
		// faces select index 2 and 2 faces select index 1.
		if (moustaches == null) {
			moustaches = Utils.detectFaces(backgroundImage, G.FACEDETECTOR_MAX_RESULTS, getResources());
			int count = moustaches.size();
			String plural = (count != 1) ? "faces" : "face";
			Toast
					.makeText(mContext, count + " " + plural + " detected.",
							Toast.LENGTH_SHORT).show();
			if (count > 0) {
				selectedMo = moustaches.get(count / 2);
			}
		}
		
		lockSurfaceAndDraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		setIdle(true);
	}

	/**
	 * Logs one line per pointer with the masked action, the action index, the pointer id and its
	 * integer position.
	 */
	void debugTouch(MotionEvent m) {

		int count = m.getPointerCount();
		for (int i = 0; i < count; i++) {
			int x = (int) m.getX(i);
			int y = (int) m.getY(i);
			int id = m.getPointerId(i);

			int action = m.getActionMasked();
			int actionIndex = m.getActionIndex();
			StringBuilder actionString = new StringBuilder();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				actionString.append("DOWN");
				break;
			case MotionEvent.ACTION_UP:
				actionString.append("UP");
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				actionString.append("PNTR DOWN");
				break;
			case MotionEvent.ACTION_POINTER_UP:
				actionString.append("PNTR UP");
				break;
			case MotionEvent.ACTION_MOVE:
				actionString.append("MOVE");
				break;
			default:
				break;
			}

			actionString.append(" #");
			actionString.append(count);
			actionString.append("Index: ");
			actionString.append(actionIndex);
			actionString.append(", ID: ");
			actionString.append(id);
			actionString.append(", X: ");
			actionString.append(x);
			actionString.append(", Y: ");
			actionString.append(y);

			Log.i("debugTouch", actionString.toString());
		}
	}

	/**
	 * Hit-tests on down and up, then feeds the event to MouseState and the scale detector in that
	 * order, so drag and pointer callbacks see this event before any scale callback does.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean shouldRedraw = true;
		
		synchronized (mSurfaceHolder) {
			// HIT SEARCH
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The first hit in list order is selected, so when moustaches overlap the earlier
				// sorted one wins.
				hit: 
				for(Moustache m : moustaches) {
					if(m.isHit(event.getX(), event.getY())) {
						selectedMo = m;
						break hit;
					}
				}
			} else
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// if nothing is hit, nothing should be selected
				if (!detectScale.isInProgress()
						&& !mouseState.isDragging) {
					// A lift deselects only after a plain single-finger tap on empty space; drags,
					// pinches and multitouch gestures keep the selection.
					boolean doUnselect = !mouseState.wasMultitouch();
					hit: 
					for(Moustache m : moustaches) {
						if(m.isHit(event.getX(), event.getY())) {
							doUnselect = false;
							break hit;
						}
					}
					
					if(doUnselect) {
						selectedMo = null;
					}
				}
				if(pointer2Origin != null) pointer2Origin = null;
			}

			mouseState.onTouchEvent(event);

			detectScale.onTouchEvent(event);
			
			if(detectScale.isInProgress()) {
				// Rescales only while a pinch is active; the pinch can begin only when a moustache
				// is selected.
				updatePhysics(event);
			}
		
			// if the user moves his finger without dragging anything
			// don't redraw the the surface
			shouldRedraw = !(event.getAction() == MotionEvent.ACTION_MOVE && mouseState.pointerCount == 0);
		}

		if(shouldRedraw) {
			lockSurfaceAndDraw();
		}
		return shouldRedraw;
	}

	/**
	 * Stores the list, the selected index (-1 for none) and the current bitmap size; a null map is
	 * returned unchanged.
	 */
	public Bundle saveState(Bundle map) {
		synchronized (mSurfaceHolder) {
			if (map != null) {
				map.putParcelableArrayList(KEY_MOUSTACHES, moustaches);
				map.putInt(KEY_SELECTED_MO, (selectedMo == null) ? -1 : moustaches.indexOf(selectedMo));
				map.putInt(KEY_CURRENT_DIMENSION_W, backgroundImage.getWidth());
				map.putInt(KEY_CURRENT_DIMENSION_H, backgroundImage.getHeight());
				map.putString("inputFilename", inputFilename);
			}
		}
		return map;
	}

	/**
	 * Restores geometry that is still in the saved bitmap's coordinates; the rescale is done later
	 * in surfaceChanged through oldBackgroundSize.
	 */
	public synchronized void restoreState(Bundle savedState) {
		synchronized (mSurfaceHolder) {
			setIdle(true);

			inputFilename = savedState.getString("inputFilename");
			moustaches = savedState
					.getParcelableArrayList(KEY_MOUSTACHES);
			int selectedIndex = savedState.getInt(KEY_SELECTED_MO);
			if(selectedIndex == -1) {
				selectedMo = null;
			} else {
				selectedMo = moustaches.get(selectedIndex);
			}
			// size of the cached background image
			oldBackgroundSize = new Dimension(savedState.getInt(KEY_CURRENT_DIMENSION_W), savedState.getInt(KEY_CURRENT_DIMENSION_H));
		}
	}

	public void setIdle(boolean state) {
		synchronized (mSurfaceHolder) {
			mIdle = state;
		}
	}

	/**
	 * Applies the current pinch scale to the selected moustache.
	 */
	private void updatePhysics( MotionEvent event ) {

		// The following 2 lines are sufficient to apply the scale. Rotation works in doDraw().
		
		float newWidth = detectScaleHandler.originalEyesDistance * detectScaleHandler.scaleFactor;
		// The new eyes width is the eyes distance at pinch start times the span ratio, e.g. 60 ×
		// 1.5 = 90, applied against the rect size captured at pinch start.
		selectedMo.updateRect(detectScaleHandler.originalRect.width(), detectScaleHandler.originalRect.height(), newWidth);
	}
	
	/**
	 * Grabs a canvas from the surface view holder and draws onto it.
	 */
	private void lockSurfaceAndDraw() {
		// lockCanvas returns null when no surface exists, and the finally block posts the canvas
		// only if one was obtained.
		Canvas c = null;
		try {
			c = mSurfaceHolder.lockCanvas(null);
			// No surface to draw on yet, or any more.
			if (c == null) return;
			synchronized (mSurfaceHolder) {
				synchronized (mRunLock) {
					doDraw(c);
				}
			}
		} finally {
			if (c != null) {
				mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}

	/**
	 * Paints black, places the bitmap at the origin, then draws each moustache rotated about its
	 * pivot, outlining unselected ones in translucent red and the selected one in yellow.
	 */
	private void doDraw(Canvas canvas) {
		// make sure we're always drawing on a black background
		canvas.drawColor(Color.BLACK);

		canvas.drawBitmap(backgroundImage, 0, 0, null);
		synchronized (mSurfaceHolder) {

			// draw the moustache
			paint.setColor(Color.RED);
			for(Moustache m : moustaches) {
				Drawable mDrawable = getResources().getDrawable(m.template.drawable);
				// A null rect means the template changed; the rect is rebuilt from the new
				// drawable's intrinsic size and the moustache's eyes distance.
				if(m.rect == null){
					m.updateRect(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(), m.eyesDistance);
				}
				
				mDrawable.setBounds(m.rect);
				// save and restore confine the rotation to this drawable, so the outline
				// rectangles are drawn unrotated.
				canvas.save();
				canvas.rotate(m.angle, m.pivotPoint.x, m.pivotPoint.y);
				mDrawable.draw(canvas);
				canvas.restore();
				// draw bounds for non-selected motaches
				if(m != selectedMo) {
					int oldAlpha = paint.getAlpha();
					Paint.Style oldStyle = paint.getStyle();
					paint.setAlpha(150);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(m.rectBitmap, paint);
					paint.setStyle(oldStyle);
					paint.setAlpha(oldAlpha);
				}
			}
		
			// draw bounds for selectedMo
			if(selectedMo != null) {
				
				
				paint.setColor(Color.YELLOW);
				Paint.Style oldStyle = paint.getStyle();
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(selectedMo.rectBitmap, paint);
				paint.setStyle(oldStyle);
			}
		}
	}

	/**
	 * Returns the angle at which the line defined by p2 -> p1 is.
	 * @param x1 The X coordinate of the first point
	 * @param y1 The Y coordinate of the first point
	 * @param x2 The X coordinate of the second point
	 * @param y2 The Y coordinate of the second point
	 * @return An angle in degrees between -180 and 180
	 */
	public static double pointsToAngle(float x1, float y1, float x2, float y2) {
		// Screen y grows downward, so positive angles turn clockwise on screen; (1, 1) against (0,
		// 0) gives atan2(1, 1) = 45 degrees.
		double dy = y1 - y2; // origin is top-left
		double dx = x1 - x2;
		return Math.toDegrees(Math.atan2(dy, dx));
	}
	
	public class MouseStateHandler 
	implements MouseState.MouseStateListener {
	private PointF originalMoMidpoint;

	public boolean onTouchEvent(MouseState mouseState, MotionEvent event) {
		
		boolean shouldRedraw = true;
		
		// Records where the second finger landed, the reference point for rotation.
		if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && mouseState.pointerCount == 2) {
			pointer2Origin = new PointF(event.getX(1), event.getY(1));
		}
		return shouldRedraw;
	}

	public void onDragStart(MouseState mouseState, MotionEvent event) {
		if(selectedMo != null) {
			// Snapshot of the midpoint at drag start; onDrag offsets from it rather than
			// accumulating deltas.
			originalMoMidpoint = new PointF(selectedMo.midpoint.x, selectedMo.midpoint.y);
		}
	}

	public void onDrag(MouseState mouseState, MotionEvent event) {

		// During a pinch, dragging is ignored so the moustache does not slide while it scales and
		// rotates.
		if(selectedMo == null || detectScale.isInProgress()) return;

		PointF point1 = mouseState.pointers.get(0);
		// Origin (100, 100) and finger at (130, 90) give dx -30 and dy 10, moving the midpoint 30
		// right and 10 up.
		float dx = mouseState.origin.x - point1.x;
		float dy = mouseState.origin.y - point1.y;
		
		selectedMo.midpoint.x = originalMoMidpoint.x - dx;
		selectedMo.midpoint.y = originalMoMidpoint.y - dy;
		// Rebuilds the rect around the moved midpoint at its current size.
		selectedMo.updateRect(selectedMo.rect.width(), selectedMo.rect.height(), selectedMo.eyesDistance);
	}

	public void onDragEnd(MouseState mouseState, MotionEvent event) {
		originalMoMidpoint = null;
		// Position can change the sort order, so the list is re-sorted once the drag ends.
		Collections.sort(moustaches);
	}
}
	

public class ScaleGestureListener 
	implements ScaleGestureDetector.OnScaleGestureListener {
	private float originalSpan;
	public Rect originalRect;
	public float originalEyesDistance;
	public float scaleFactor;
	private float originalAngle;

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		boolean doScale = false;
		// Scaling starts only with a selection and at most two pointers; returning false keeps
		// isInProgress false, so updatePhysics is not reached.
		if(selectedMo != null && mouseState.pointerCount <= 2) {
			originalSpan = detector.getCurrentSpan();
			originalRect = new Rect(selectedMo.rect);
			originalEyesDistance = selectedMo.eyesDistance;
			scaleFactor = 1;
			originalAngle = selectedMo.angle;
			doScale = true;
		}
		return doScale;
	}
	/**
	 * Called by MoSurfaceView.detectScale.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Span ratio since pinch start; a span going from 200 to 300 pixels gives 1.5.
		scaleFactor = detector.getCurrentSpan() / originalSpan;
		
		double angleInitial, angleNow, angle;
		PointF p1, p2;
		p1 = mouseState.origin;
		p2 = pointer2Origin;
		angleInitial = pointsToAngle(p1.x, p1.y, p2.x, p2.y);
		
		p1 = mouseState.pointers.get(0);
		p2 = mouseState.pointers.get(1);
		angleNow = pointsToAngle(p1.x, p1.y, p2.x, p2.y);
		// The turn of the finger line since the pinch began is added to the starting angle;
		// starting at 10 with the line moving from 30 to 50 gives 30.
		angle = originalAngle - angleInitial + angleNow;
		
		selectedMo.angle = (float) angle;
		return true;
	}
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// scaleFactor and originalAngle keep their last values until the next onScaleBegin
		// overwrites them.
		originalSpan = 0;
		originalRect = null;
		originalEyesDistance = 0;
		
		Collections.sort(moustaches);
	}
}
	/**
	 * Always returns true; left and right redraw only when the selection actually changes.
	 */
	public boolean onOptionsItemSelected(int id) {

		switch (id) {
		case R.id.menuLeft:
		case R.id.menuRight:
			int count = moustaches.size();
			if(count == 0) break;
			
			if(selectedMo == null) {
				// select the first moustache
				selectedMo = moustaches.get(0);
			} else
			if(count != 1){
				int index = moustaches.indexOf(selectedMo);
				// wrap around at both ends
				if(index == 0 && id == R.id.menuLeft) {
					index = count - 1;
				} else 
				if(index == count - 1 && id == R.id.menuRight) {
					index = 0;
					
				} else 
				if(id == R.id.menuLeft) {
					index--;
				} else 
				if(id == R.id.menuRight) {
						index++;
				}
				selectedMo = moustaches.get(index);
			} else {
				break;
			}
			lockSurfaceAndDraw();
			break;
		case R.id.menuNext:
			Intent intent = new Intent(getContext(),ResultActivity.class);
			intent.putExtra("filename", inputFilename);
			// The draft bitmap size is passed along because moustache coordinates are expressed in
			// that bitmap's pixels.
			intent.putExtra("moustaches", moustaches);
			intent.putExtra("draftBitmapSizeW", backgroundImage.getWidth());
			intent.putExtra("draftBitmapSizeH", backgroundImage.getHeight());
			getContext().startActivity(intent);
			break;
		case R.id.menuAddMoustache:
			// random moustaches: seed with current time
			Random r = new Random(System.currentTimeMillis());
			Moustache m = new Moustache();
			m.angle = 0;
			m.eyesDistance = 50;
			m.faceConfidence = 1;
			m.midpoint = new PointF(
					backgroundImage.getWidth() / 2,
					backgroundImage.getHeight() / 2);
			m.template = G.templates.get(r.nextInt(G.templates.size()));
			
			synchronized(mSurfaceHolder) {
				moustaches.add(m);
				selectedMo = m;
				Collections.sort(moustaches);
			}
			
			lockSurfaceAndDraw();
			break;
		case R.id.menuRemMoustache:
			if(selectedMo == null) {
				Toast.makeText(getContext(), "Please select a face to remove.", Toast.LENGTH_SHORT).show();
			} else {
				synchronized(mSurfaceHolder) {
					// Removal is by index of the selected element, which is always a member of the
					// list.
					int x = moustaches.indexOf(selectedMo);
					moustaches.remove(x);
					selectedMo = null;
				}
				lockSurfaceAndDraw();
			}
			break;
		case R.id.menuRandomise:
			synchronized (mSurfaceHolder) {
				r = new Random(System.currentTimeMillis());
				count = G.templates.size();
				for(Moustache mo : moustaches) {
					mo.template = G.templates.get(r.nextInt(count));
					// Nulling rect makes doDraw resize each moustache to its new template.
					mo.rect = null;
				}
			}

			lockSurfaceAndDraw();
			break;
		}	
		return true;
	}

	public void setFilename(String filename) {
		inputFilename = filename;
		// mContext must be an Activity for the finish cast; closing before the surface exists
		// keeps surfaceChanged from scaling a null bitmap.
		backgroundImage = Utils.loadBitmap(mContext.getResources(), inputFilename);
		// Not an image: the edit screen closes before its surface needs the bitmap.
		if (backgroundImage == null) {
			Toast.makeText(mContext, "Unable to open image.", Toast.LENGTH_SHORT).show();
			((Activity) mContext).finish();
		}
	}

	/**
	 * Gives the selected template's position in G.templates, or -1 when nothing is selected or the
	 * template is not in that list.
	 */
	public int getSelectedMoTemplate() {
		int id = -1;
		if(selectedMo != null) {
			synchronized(selectedMo) {
				id = G.templates.indexOf(selectedMo.template);
			}
		}
		return id;
	}
	
	public void setSelectedMoTemplate(MoustacheTemplate newTemplate) {
		if(selectedMo != null) {
			synchronized(selectedMo) {
				selectedMo.template = newTemplate;
				// Nulling rect makes the redraw size the moustache to the new template.
				selectedMo.rect = null;
			}
			lockSurfaceAndDraw();
		}
	}
}
