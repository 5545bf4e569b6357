/*
 * Robolectric tests of the edit screen through EditScreen, with native graphics so pixels can be
 * read from the surface frame. They cover the overlays made from detected faces, selection through
 * the menu and by touch, adding, removing, randomising and changing templates, the intent sent by
 * Next, closing the screen, pinch gestures, and rescaling after recreation. Coordinates are on the
 * 320x240 draft: faces at x 260, 60 and 160 with y 120.
 */
package twig.nguyen.cageitall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.GridView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twig.nguyen.cageitall.G;
import twig.nguyen.cageitall.R;
import twig.nguyen.cageitall.data.Moustache;
import twig.nguyen.host.ShadowDrawnSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowDrawnSurfaceView.class, EditScreen.ShadowFaceDetector.class })
public class MoustacheActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private EditScreen screen;
	private List<Moustache> mos;

	@Before
	public void startEditScreen() throws Exception {
		screen = new EditScreen(folder.getRoot());
		// This is the surface's live list, so menu actions show up in it. After recreate it is
		// stale, which is why that test reads the list again.
		mos = screen.moustaches();
	}

	@Test
	public void facesBecomeOverlaysLeftToRightWithTheMiddleSelectedAndOutlined() {
		assertEquals("3 faces detected.", ShadowToast.getTextOfLatestToast());
		// The 640x480 photo is drawn at half size, so face coordinates and the frame share the
		// 320x240 draft scale.
		assertEquals(320, screen.shadow.getFrame().getWidth());
		// The detector reports x values 260, 60, 160; the overlays must hold 60, 160, 260 in that
		// order.
		float[] xs = { 60, 160, 260 };
		for (int i = 0; i < 3; i++) {
			assertEquals(xs[i], mos.get(i).midpoint.x, 0);
			assertTrue(G.templates.contains(mos.get(i).template));
		}
		assertSame(mos.get(1), screen.selected());
		int selectedEdge = screen.shadow.getFrame().getPixel((int) mos.get(1).rectBitmap.left, 120);
		int otherEdge = screen.shadow.getFrame().getPixel((int) mos.get(0).rectBitmap.left, 120);
		// The selected outline's edge is expected to have high red and green with low blue; an
		// unselected one has high red and low green.
		assertTrue(Color.red(selectedEdge) > 200 && Color.green(selectedEdge) > 200 && Color.blue(selectedEdge) < 100);
		assertTrue(Color.red(otherEdge) > 120 && Color.green(otherEdge) < 80);
	}

	@Test
	public void leftAndRightCycleTheSelectionAndWrap() {
		// Pairs of a menu id and the expected index. Starting from the middle (1), Right gives 2,
		// Right wraps to 0, Left wraps to 2, and Left gives 1.
		int[] steps = { R.id.menuRight, 2, R.id.menuRight, 0, R.id.menuLeft, 2, R.id.menuLeft, 1 };
		for (int i = 0; i < steps.length; i += 2) {
			screen.menu(steps[i]);
			assertSame(mos.get(steps[i + 1]), screen.selected());
		}
	}

	@Test
	public void addPutsASelectedOverlayAtTheCentreAndRemoveDeletesTheSelectedOne() {
		screen.menu(R.id.menuAddMoustache);
		assertEquals(4, mos.size());
		// The draft is 320x240, so a new overlay lands at (160, 120), its centre.
		assertEquals(160, screen.selected().midpoint.x, 0);
		assertEquals(120, screen.selected().midpoint.y, 0);
		assertTrue(screen.selected().rect != null);

		Moustache added = screen.selected();
		screen.menu(R.id.menuRemMoustache);
		assertFalse(mos.contains(added));
		assertNull(screen.selected());
		// Once the selection is cleared, a second remove deletes nothing and shows a toast
		// instead.
		screen.menu(R.id.menuRemMoustache);
		assertEquals(3, mos.size());
		assertEquals("Please select a face to remove.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void randomiseGivesEveryOverlayARandomTemplate() {
		// Ten additions give thirteen overlays, all reset to the first template; the test passes
		// if any of them differs after Randomise and every one still has a rect.
		for (int i = 0; i < 10; i++) {
			screen.menu(R.id.menuAddMoustache);
		}
		for (Moustache m : mos) {
			m.template = G.templates.get(0);
		}
		screen.menu(R.id.menuRandomise);
		boolean changed = false;
		for (Moustache m : mos) {
			changed |= m.template != G.templates.get(0);
			assertTrue(m.rect != null);
		}
		assertTrue(changed);
	}

	@Test
	public void changeTypeSwapsTheSelectedTemplateThroughTheGrid() {
		int current = G.templates.indexOf(screen.selected().template);
		screen.menu(R.id.menuItemChangeType);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The many faces of Nicolas Cage", shadowOf(dialog).getTitle());
		GridView grid = (GridView) shadowOf(dialog).getView();
		// The index of the following template, wrapping around: for example, 8 becomes 0.
		int other = (current + 1) % 9;
		assertTrue(((Checkable) grid.getAdapter().getView(current, null, grid)).isChecked());
		assertFalse(((Checkable) grid.getAdapter().getView(other, null, grid)).isChecked());

		// The click passes a null view with the position used as id, as the grid's listener
		// receives it.
		grid.performItemClick(null, other, other);
		EditScreen.idle();
		assertSame(G.templates.get(other), screen.selected().template);
		assertFalse(dialog.isShowing());

		// A tap at (160, 220) hits no overlay and clears the selection, so the next change request
		// shows a toast.
		screen.touch(MotionEvent.ACTION_DOWN, 160, 220);
		screen.touch(MotionEvent.ACTION_UP, 160, 220);
		screen.menu(R.id.menuItemChangeType);
		assertEquals("Please select a face to change.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextStartsTheResultScreenWithTheOverlays() {
		screen.menu(R.id.menuNext);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		Parcel parcel = Parcel.obtain();
		// A round trip through a Parcel makes the overlays go through their Parcelable code, as
		// they would between processes.
		next.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		next = Intent.CREATOR.createFromParcel(parcel);
		// Without this class loader the Moustache extras could not be read from the parcelled
		// intent.
		next.setExtrasClassLoader(Moustache.class.getClassLoader());
		assertEquals(screen.photo.getPath(), next.getStringExtra("filename"));
		assertEquals(320, next.getIntExtra("draftBitmapSizeW", 0));
		assertEquals(240, next.getIntExtra("draftBitmapSizeH", 0));
		List<Moustache> sent = next.getParcelableArrayListExtra("moustaches");
		assertEquals(mos.get(2).rect, sent.get(2).rect);
		assertSame(mos.get(2).template, sent.get(2).template);
	}

	@Test
	public void aFileThatIsNoImageClosesTheScreenWithAToast() throws Exception {
		MoustacheActivity edit = Robolectric.buildActivity(MoustacheActivity.class,
				new Intent().putExtra("inputFilename", folder.newFile("notes.jpg").getPath())).setup().get();
		assertEquals("Unable to open image.", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void homeClosesTheScreen() {
		screen.menu(android.R.id.home);
		assertTrue(screen.controller.get().isFinishing());
	}

	@Test
	public void tapSelectsOrClearsAndDragMovesTheSelection() {
		// A tap at (65, 120) lies 5 px from the face at x 60 and selects it; (160, 220) hits
		// nothing.
		screen.touch(MotionEvent.ACTION_DOWN, 65, 120);
		screen.touch(MotionEvent.ACTION_UP, 65, 120);
		assertSame(mos.get(0), screen.selected());
		screen.touch(MotionEvent.ACTION_DOWN, 160, 220);
		screen.touch(MotionEvent.ACTION_UP, 160, 220);
		assertNull(screen.selected());

		// A second finger followed by a cancel ends that gesture before the drag starts.
		screen.touch(MotionEvent.ACTION_DOWN, 165, 120);
		screen.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 165, 120, 60, 200);
		screen.touch(MotionEvent.ACTION_CANCEL, 165, 120, 60, 200);
		// The drag grabs the overlay at x 260 from 5 px to its right. Moving to (205, 140) keeps
		// that offset, giving a midpoint of (200, 140), and the rect follows with its top 40 above
		// the midpoint.
		screen.touch(MotionEvent.ACTION_DOWN, 265, 120);
		screen.touch(MotionEvent.ACTION_MOVE, 250, 125);
		screen.touch(MotionEvent.ACTION_MOVE, 205, 140);
		screen.touch(MotionEvent.ACTION_UP, 205, 140);
		Moustache moved = screen.selected();
		assertEquals(200, moved.midpoint.x, 0.01);
		assertEquals(140, moved.midpoint.y, 0.01);
		assertEquals(moved.midpoint.y - 40, moved.rect.top, 1);
	}

	@Test
	public void pinchScalesAndTurnsTheSelection() {
		Moustache mo = screen.selected();
		int pointer2Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		screen.touch(MotionEvent.ACTION_DOWN, 165, 120);
		// The fingers start 200 apart on a horizontal line, move to 240 apart, then end 480 apart
		// on a vertical line; the test expects eyes distance 20 to become 40 and the angle -270.
		screen.touch(pointer2Down, 165, 120, 365, 120);
		screen.touch(MotionEvent.ACTION_MOVE, 145, 120, 385, 120);
		screen.touch(MotionEvent.ACTION_MOVE, 265, 0, 265, 480);
		screen.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 265, 0, 265, 480);
		screen.touch(MotionEvent.ACTION_UP, 265, 0);
		assertSame(mo, screen.selected());
		assertEquals(40, mo.eyesDistance, 0.01);
		assertEquals(-270, mo.angle, 0.01);
	}

	@Test
	public void recreationKeepsTheOverlaysAndSelectionRescaled() {
		screen.menu(R.id.menuRight);
		float[] xs = { mos.get(0).midpoint.x, mos.get(1).midpoint.x, mos.get(2).midpoint.x };
		// Landscape changes the surface size, so the restored overlays must be rescaled to the new
		// frame.
		RuntimeEnvironment.setQualifiers("+land");
		screen.recreate();
		List<Moustache> restored = screen.moustaches();
		// The frame width is derived from its height at the photo's 4:3 ratio; for example, a
		// height of 480 gives a width of 640 and a scale of 2 against the 320 draft.
		float scale = screen.shadow.getFrame().getHeight() * 4 / 3f / 320;
		assertEquals(3, restored.size());
		assertSame(restored.get(2), screen.selected());
		for (int i = 0; i < 3; i++) {
			assertEquals(xs[i] * scale, restored.get(i).midpoint.x, 2);
		}
		float x = restored.get(0).midpoint.x;
		// Tapping at the rescaled position selects the overlay, so hit testing uses the new
		// coordinates.
		screen.touch(MotionEvent.ACTION_DOWN, x, 120 * scale);
		screen.touch(MotionEvent.ACTION_UP, x, 120 * scale);
		assertSame(restored.get(0), screen.selected());
	}
}
