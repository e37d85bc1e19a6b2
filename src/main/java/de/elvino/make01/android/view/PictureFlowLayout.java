/*
 * A horizontally scrolling picture strip that is a LinearLayout of image views whose sizes are
 * recomputed from a drag offset, so that the picture nearest the scroll position is drawn at full
 * size and its neighbours shrink. Pictures are added through addPicture, which inserts each one
 * between invisible placeholder views and recomputes the gallery width. Touches are first seen in
 * onInterceptTouchEvent, which takes over a drag once it passes a small threshold, then in
 * onTouch, which resizes the pictures while moving and commits the scroll offset on release.
 * Whenever a different picture becomes the largest, the registered foreground listener is told.
 */
package de.elvino.make01.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.elvino.make01.android.util.ImageHelper;
import de.elvino.make01.android.util.LayoutHelper;

import java.io.IOException;

public class PictureFlowLayout extends LinearLayout implements View.OnTouchListener {
	private final static String LOG_TAG = PictureFlowLayout.class.getName();


	public interface ImageInForegroundListener {
		void imageInForeground(ImageView v);
	}


	/**
	 * Scroll offsets are in pixels, with one picture step equal to picInitWidth;
	 * galleryScrollPosition is the offset that adjustImageSize measures distances against.
	 */
	private int scrollPosition = 0;
	private int galleryScrollPosition = 0;
	private int galleryWidth;
	private int startX;
	private int startY;
	private int picInitWidth = 128;
	private float imageRatio = 1.5f;

	private boolean initialAdjust = false;
	/**
	 * Number of placeholder views kept before and after the real pictures, so the first and last
	 * picture can reach the centre position.
	 */
	private final int DUMMY_COUNT = 2;

	private ImageView previousLargestImage = null;
	private Integer imageWidth = null;
	private Integer imageHeight = null;
	private ImageView.ScaleType imageScaleType = null;

	private ImageInForegroundListener imageInForegroundListener;

	public PictureFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public PictureFlowLayout(Context context) {
		super(context);

		init();
	}

	private void init() {
		scrollPosition = 0;
		setOnTouchListener(this);

		// invisible placeholders, DUMMY_COUNT on each side of the real pictures
		ImageView dummyImage = addPicture((ImageHelper.StreamProvider) null, null);
		dummyImage.setVisibility(INVISIBLE);

		dummyImage = addPicture((ImageHelper.StreamProvider) null, null);
		dummyImage.setVisibility(INVISIBLE);

		dummyImage = addPicture((ImageHelper.StreamProvider) null, null);
		dummyImage.setVisibility(INVISIBLE);

		dummyImage = addPicture((ImageHelper.StreamProvider) null, null);
		dummyImage.setVisibility(INVISIBLE);
	}

	public void setPicInitWidth(int picInitWidth) {
		this.picInitWidth = picInitWidth;
	}

	public void setImageRatio(float imageRatio) {
		this.imageRatio = imageRatio;
	}

	public float getImageRatio() {
		return imageRatio;
	}

	public ImageView addPicture(int resourceId, OnClickListener ocListener) {
		return addImageView(resourceId, ocListener);
	}

	public ImageView addPicture(ImageHelper.StreamProvider inputStreamProvider, OnClickListener ocListener) {
		return addImageView(inputStreamProvider, ocListener);
	}

	public void setImageInForegrondListener(ImageInForegroundListener listener) {
		imageInForegroundListener = listener;
	}

	public void setImageScaleType(ImageView.ScaleType imageScaleType) {
		this.imageScaleType = imageScaleType;
	}

	/**
	 * imageRef is either a resource id (Number) or a stream provider; anything else, such as the
	 * null passed for placeholders, leaves the view without an image.
	 */
	private ImageView addImageView(Object imageRef, OnClickListener ocListener) {
		ReloadableImageView iv = new ReloadableImageView(getContext());

		if (imageScaleType != null) {
			iv.setScaleType(imageScaleType);
		}

		if (imageRef instanceof Number) {
			iv.setImageResource(((Number) imageRef).intValue());
		} else if (imageRef instanceof ImageHelper.StreamProvider) {
			iv.setImageStreamProvider((ImageHelper.StreamProvider) imageRef);
		}

		if (ocListener != null) {
			iv.setOnClickListener(ocListener);
		}

		// Inserting at childCount - DUMMY_COUNT keeps the trailing placeholders after the newest
		// picture.
		addView(iv, getChildCount() - DUMMY_COUNT);

		// For example, three real pictures at 128 px give a gallery width of 384, so scroll
		// offsets are clamped to 0..256.
		galleryWidth = (getChildCount() - 2 * DUMMY_COUNT) * picInitWidth;

		adjustImageSize(0);

		return iv;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean dumpConsumeMove = false;

		// Once the pointer moves more than 8 px on either axis, the event is taken from the
		// children so the drag reaches onTouch instead of a picture's click listener.
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			int distance = 8;
			if (Math.abs(ev.getX() - startX) > distance ||
				Math.abs(ev.getY() - startY) > distance) {
				// need if we have a hoizontal scroller
				// to intercept the event.
				dumpConsumeMove = true;
			}
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The start point is recorded here as well, because onTouch may not see ACTION_DOWN
			// when a child consumes it.
			startX = (int) ev.getX();
			startY = (int) ev.getY();
			dumpConsumeMove = super.onInterceptTouchEvent(ev);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			int showDistance = (int) ev.getX() - startX;
			int newPosition = checkScrollPosition(scrollPosition + showDistance);
			scrollPosition = newPosition;
			dumpConsumeMove = super.onInterceptTouchEvent(ev);
		} else {
			dumpConsumeMove = super.onInterceptTouchEvent(ev);
		}
		return dumpConsumeMove;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = (int) event.getX();
	    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    	int showDistance = (int) event.getX() - startX;
	    	adjustImageSize(showDistance);
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
	    	int showDistance = (int) event.getX() - startX;
	    	int newPosition = checkScrollPosition(scrollPosition - showDistance);
	    	scrollPosition = newPosition;

	    	// The offset is only committed on release, so the next drag starts from where this one
	    	// ended.
	    	newPosition = checkScrollPosition(galleryScrollPosition - showDistance);
	    	galleryScrollPosition = newPosition;
	    }

		return true;
	}

	/**
	 * Width of each child falls off linearly with its distance from the scroll offset, reaching
	 * zero two picture steps away. With picInitWidth 128 and offset 0, child index 2 (the first
	 * real picture) gets 128, indices 1 and 3 get 64, and indices 0 and 4 get 0 and are hidden.
	 */
	private void adjustImageSize(int showDistance) {
		int cnt = getChildCount();
		int maxImageWidth = 0;
		ImageView maxImage = null;

		for (int i = 0; i < cnt; i++) {
			ImageView imageView = (ImageView) getChildAt(i);
			// Subtracting DUMMY_COUNT makes the first real picture sit at position 0 of the scroll
			// range.
			int iCenterPosition = i - DUMMY_COUNT;

			int tmpScrollPosition = checkScrollPosition(galleryScrollPosition - showDistance);
			float distanceToCenter = 1 - (float) (Math.abs(iCenterPosition * picInitWidth - tmpScrollPosition)) / picInitWidth / 2;
			int newWidth = (int) (distanceToCenter * picInitWidth);

			// set visibility before height and width so that the new size
			// will apply to image or bitmap in ReloadableImageView if
			// reloading was necessary because newWidth == 0
			imageView.setVisibility(newWidth > 0 ? VISIBLE : GONE);

			// Height follows the width through imageRatio, so with ratio 1.5 a 128 px picture is
			// 192 px high.
			LayoutParams vlp = new LinearLayout.LayoutParams(newWidth, (int) (newWidth * imageRatio));
			int margin = (int) (picInitWidth * 0.05f);
			LayoutHelper.setLayoutMargins(vlp, margin, 0, 0, margin);
			imageView.setLayoutParams(vlp);

			if (newWidth > maxImageWidth) {
				maxImageWidth = newWidth;
				maxImage = imageView;
			}
		}

		// The listener fires only when the largest picture changes, not on every resize.
		if (previousLargestImage != maxImage) {
			previousLargestImage = maxImage;

			if (imageInForegroundListener != null) {
				imageInForegroundListener.imageInForeground(maxImage);
			}
		}
	}

	private int checkScrollPosition(int position) {
		if (position > galleryWidth - picInitWidth) {
			position = galleryWidth - picInitWidth;
		} else if (position < 0) {
			position = 0;
		}

		return position;
	}

	public void clear() {
		removeAllViews();
		init();
	}


	/**
	 * Image view that drops its drawable when hidden with GONE and reloads it on the next draw, so
	 * pictures far from the centre do not keep their images in memory.
	 */
	private class ReloadableImageView extends ImageView {

		private ImageHelper.StreamProvider streamProvider;
		/**
		 * Zero means no resource image was set, which sends onDraw to the stream provider instead.
		 */
		private int resourceId;


		public ReloadableImageView(Context context) {
			super(context);
		}

		@Override
		public void setVisibility(int visibility) {
			int oldVisibility = getVisibility();
			super.setVisibility(visibility);

			if (visibility == View.GONE && oldVisibility != View.GONE) {
				setImageDrawable(null);
			}
		};

		@Override
		protected void onDraw(Canvas canvas) {
			Drawable drawable = getDrawable();
			// Images dropped on GONE are reloaded: a resource image from its id, others from their
			// stream provider.
			if (drawable == null && resourceId != 0) {
				super.setImageResource(resourceId);
			} else if (drawable == null && streamProvider != null) {
				try {
					// Reloaded bitmaps are requested at the full-size picture dimensions, not at
					// the view's current size.
					Bitmap bitmap = ImageHelper.loadBitmap(streamProvider, picInitWidth, (int) (picInitWidth * imageRatio));
					setImageBitmap(bitmap);
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}
			}

			super.onDraw(canvas);
		}

		@Override
		public void setImageResource(int resId) {
			resourceId = resId;
			super.setImageResource(resId);
		}

		public void setImageStreamProvider(ImageHelper.StreamProvider streamProvider) {
			this.streamProvider = streamProvider;
		}
	}
}
