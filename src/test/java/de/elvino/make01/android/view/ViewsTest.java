/*
 * Tests three custom views: PictureFlowLayout, a row of pictures dragged sideways in which the
 * front picture is shown at full size and its neighbour at half size; ProgressLayout, added as an
 * overlay at the bottom of an activity's content; and WidthScalingImageView, which takes its width
 * from its height and the image's aspect ratio. The flow tests share flowOf, which builds a flow
 * of four pictures and records each front-picture notification in front, and drag, which sends one
 * down, move, up touch sequence.
 */
package de.elvino.make01.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.elvino.make01.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Each front-picture notification is appended, so the last entry is the current front picture
	 * and the size counts the notifications.
	 */
	private final List<ImageView> front = new ArrayList<>();

	private PictureFlowLayout flowOf(ImageView[] pictures) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 60 x 90 PNG, the same 2:3 shape as the 100 x 150 front frame, served from a stream
		// instead of a resource.
		ImageIO.write(new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB), "png", png);
		PictureFlowLayout flow = new PictureFlowLayout(context);
		// With an initial width of 100 the front picture gets 100 x 150 and its neighbour half of
		// that, 50 x 75.
		flow.setPicInitWidth(100);
		flow.setImageInForegrondListener(front::add);
		pictures[0] = flow.addPicture(android.R.drawable.ic_media_play, null);
		pictures[1] = flow.addPicture(() -> new ByteArrayInputStream(png.toByteArray()), null);
		pictures[2] = flow.addPicture(android.R.drawable.ic_media_pause, null);
		pictures[3] = flow.addPicture(android.R.drawable.ic_media_play, null);
		return flow;
	}

	/**
	 * One step is 100 px, the front picture's width: a negative distance drags left and brings the
	 * next picture to the front.
	 */
	private static void drag(PictureFlowLayout flow, int distance) {
		flow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2000, 10, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2000 + distance, 10, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 2000 + distance, 10, 0));
	}

	private static void draw(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		view.layout(0, 0, 1000, 400);
		view.draw(new Canvas(Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void pictureFlowShowsFrontPictureLargeAndDragMovesIt() throws Exception {
		ImageView[] p = new ImageView[4];
		PictureFlowLayout flow = flowOf(p);
		assertSame(p[0], front.get(front.size() - 1));
		assertEquals(100, p[0].getLayoutParams().width);
		assertEquals(150, p[0].getLayoutParams().height);
		assertEquals(50, p[1].getLayoutParams().width);
		assertEquals(75, p[1].getLayoutParams().height);
		// The picture two places away from the front is hidden.
		assertEquals(View.GONE, p[2].getVisibility());

		int told = front.size();
		// A drag of −100 moves exactly one step: one new notification naming p[1], which grows to
		// 100 while p[0] shrinks to 50.
		drag(flow, -100);
		assertEquals(told + 1, front.size());
		assertSame(p[1], front.get(told));
		assertEquals(100, p[1].getLayoutParams().width);
		assertEquals(50, p[0].getLayoutParams().width);

		// pictures come in when drawn: from the stream (scaled into 100 x 150) and, after being
		// hidden, again from their resource
		drag(flow, -100);
		assertSame(p[2], front.get(front.size() - 1));
		// Pictures are loaded only when drawn, so draw lays the flow out at 1000 x 400 first; the
		// streamed image then comes scaled to 100 x 150, and p[2] gets its drawable back from its
		// resource.
		draw(flow);
		Bitmap streamed = ((BitmapDrawable) p[1].getDrawable()).getBitmap();
		assertEquals(100, streamed.getWidth());
		assertEquals(150, streamed.getHeight());
		assertNotNull(p[2].getDrawable());
	}

	@Test
	public void pictureFlowScrollIsClampedToThePictures() throws Exception {
		ImageView[] p = new ImageView[4];
		PictureFlowLayout flow = flowOf(p);
		// Dragging 500 px right from the first picture is clamped at the start, so p[0] stays in
		// front.
		drag(flow, 500);
		assertSame(p[0], front.get(front.size() - 1));
		assertEquals(100, p[0].getLayoutParams().width);

		// −1000 would be ten steps but only three exist past p[0], so the scroll stops at p[3];
		// the +100 drag then lands on p[2], showing the overshoot is not kept.
		drag(flow, -1000);
		assertSame(p[3], front.get(front.size() - 1));
		assertEquals(100, p[3].getLayoutParams().width);
		assertEquals(50, p[2].getLayoutParams().width);
		// from the clamped end, one step back shows the third picture
		drag(flow, 100);
		assertSame(p[2], front.get(front.size() - 1));
	}

	@Test
	public void progressLayoutOverlaysTheActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// addProgressBar appends the overlay as the last child of android.R.id.content; its width
		// is a third of the screen width and its bottom margin a tenth of that, for example 480 px
		// giving 160 and 16.
		ProgressLayout progress = ProgressLayout.addProgressBar(activity);
		FrameLayout content = activity.findViewById(android.R.id.content);
		View overlay = content.getChildAt(content.getChildCount() - 1);
		assertSame(progress.getProgressBar(), overlay.findViewById(R.id.progress_bar));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
		int width = activity.getResources().getDisplayMetrics().widthPixels / 3;
		assertEquals(width, params.width);
		assertEquals(width / 10, params.bottomMargin);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params.gravity);

		progress.setMax(10);
		progress.setProgress(4);
		progress.setMessage("Loading");
		assertEquals(10, progress.getProgressBar().getMax());
		assertEquals(4, progress.getProgressBar().getProgress());
		assertEquals("Loading", progress.getMessageView().getText().toString());
		// hide and show switch the whole overlay between GONE and VISIBLE, not just the bar.
		progress.hide();
		assertEquals(View.GONE, overlay.getVisibility());
		progress.show();
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}

	@Test
	public void widthScalingImageViewKeepsAspectRatioAtGivenHeight() {
		WidthScalingImageView view = new WidthScalingImageView(context);
		view.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		// At a height of 200, a 400 x 300 bitmap gives 200 × 400 / 300 = 266.67, truncated to 266,
		// and the image is stretched with FIT_XY to fill that size.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		assertEquals(266, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
		assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
	}
}
