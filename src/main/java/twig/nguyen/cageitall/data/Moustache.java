/*
 * Places a moustache template on a detected face and carries that placement through a Parcel.
 * updateRect derives the screen rect, the pivot point and the rotated bounds rectBitmap from
 * midpoint, eyesDistance and angle, so midpoint must be set before it runs. isHit tests touches
 * against rectBitmap, and compareTo orders moustaches by midpoint x. The Parcel constructor reads
 * values in the order writeToParcel writes them.
 */
package twig.nguyen.cageitall.data;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import twig.nguyen.cageitall.G;
import twig.nguyen.cageitall.Utils;

public class Moustache implements Parcelable, Comparable<Moustache> {
	public MoustacheTemplate template;
	/** Distance between the eyes, used to calculate size */
	public float eyesDistance;
	public float faceConfidence;
	public PointF midpoint;
	public float angle;
	public float zoom;

	/** Scaled rect */
	public Rect rect;
	public RectF rectBitmap;
	/** Of the bitmap */
	public PointF pivotPoint;

	public Moustache() {
		// Preallocated because updateRect writes the rotated bounds into this object in place.
		rectBitmap = new RectF();
		zoom = 1.0f;
	}

	// **** PARCELABLE INTERFACE ****
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Needs template, midpoint and pivotPoint set, which means updateRect has run; the write
		// order must match the Parcel constructor's reads.
		dest.writeString(template.name);
		dest.writeFloat(eyesDistance);
		dest.writeFloat(faceConfidence);
		dest.writeFloat(midpoint.x);
		dest.writeFloat(midpoint.y);
		dest.writeFloat(angle);
		dest.writeFloat(zoom);
		dest.writeParcelable(rect, 0);
		dest.writeFloat(pivotPoint.x);
		dest.writeFloat(pivotPoint.y);
		dest.writeParcelable(rectBitmap, 0);
	}

	public static final Parcelable.Creator<Moustache> CREATOR = new Parcelable.Creator<Moustache>() {
		@Override
		public Moustache createFromParcel(Parcel source) {
			return new Moustache(source);
		}

		@Override
		public Moustache[] newArray(int size) {
			return new Moustache[size];
		}
	};

	private Moustache(Parcel in) {
		String templateName = in.readString();
		// The template is matched by name; with no match it stays null.
		for (MoustacheTemplate t : G.templates) {
			if (templateName.equals(t.name)) {
				this.template = t;
				break;
			}
		}

		eyesDistance = in.readFloat();
		faceConfidence = in.readFloat();
		midpoint = new PointF(in.readFloat(), in.readFloat());
		angle = in.readFloat();
		zoom = in.readFloat();
		rect = in.readParcelable(Rect.class.getClassLoader());
		pivotPoint = new PointF(in.readFloat(), in.readFloat());
		rectBitmap = in.readParcelable(RectF.class.getClassLoader());
	}
	// **** END: PARCELABLE INTERFACE ****

	public void updateRect(float imageW, float imageH, float eyesDistance) {
		// Kept so that isHit sizes its touch square from the same distance.
		this.eyesDistance = eyesDistance;

		// Use template size as initial values
		RectF r = new RectF(0, 0, imageW, imageH);

		// Scaled size
		float m = this.eyesDistance * 4;
		r = Utils.resizeScale(r.width(), r.height(), m, m, Matrix.ScaleToFit.CENTER).getRect();

		// Translate to moustache origin
		float tx = midpoint.x - this.eyesDistance * 1.25f;
		// Example: midpoint (100, 200) and eyesDistance 20 give an offset of (75, 160) for the
		// scaled rect's top-left.
		float ty = midpoint.y - this.eyesDistance * 2;
		r.offset(tx, ty);

		// Convert to android rect and save it
		rect = new Rect();
		Utils.copyRectFToRect(r, rect);

		// Calculate pivot point
		float px = r.left;
		float py = r.top;
		// The pivot is the top-centre of the scaled rect.
		px = px + r.width() / 2;
		pivotPoint = new PointF(px, py);

		// Calculate drawable bounds in rectBitmap
		RectF bounds = new RectF(rect);

		Matrix drawableMatrix = new Matrix();
		drawableMatrix.postRotate(angle, pivotPoint.x, pivotPoint.y);

		// After rotating by angle degrees about the pivot, mapRect stores the axis-aligned bounds
		// of the result in rectBitmap.
		drawableMatrix.mapRect(rectBitmap, bounds);
	}

	@Override
	public int compareTo(Moustache another) {
		// Float.compare orders NaN after every number and -0 before 0.
		return Float.compare(midpoint.x, another.midpoint.x);
	}

	/**
	 * Returns true if <code>(x,y)</code> is inside the moustache
	 */
	public boolean isHit(float x, float y) {
		RectF rectPointer = new RectF();
		// The touch becomes a square of side eyesDistance centred on (x, y); with eyesDistance 20,
		// overlap within 10 units counts as a hit.
		float eyed2 = this.eyesDistance / 2;
		rectPointer.set(-eyed2, -eyed2, eyed2, eyed2);
		rectPointer.offset(x, y);
		return RectF.intersects(this.rectBitmap, rectPointer);
	}
}
