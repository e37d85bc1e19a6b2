/*
 * Image view that takes a fixed height and sizes its width to keep the drawable's aspect ratio.
 * The height comes from a layout_height attribute given as a dimension resource, otherwise from
 * the height measure spec; without an explicit scaleType attribute the image is stretched with
 * FIT_XY to fill that box.
 */
package de.elvino.make01.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.obvetec.util.Strings;

public class WidthScalingImageView extends ImageView {

	private Integer layoutHeight;


	public WidthScalingImageView(Context context) {
		super(context);
		initDefaults(null);
	}

	public WidthScalingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults(attrs);
	}

	public WidthScalingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDefaults(attrs);
	}


	private void initDefaults(AttributeSet attrs) {
		Integer layoutHeight = getResourceDimensionValue(attrs, "layout_height");
		if (layoutHeight != null) {
			this.layoutHeight = layoutHeight;
		}

		Integer scaleTypeIndex = getAttrIndex(attrs, "scaleType");
		if (scaleTypeIndex == null) {
			setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	private Integer getResourceDimensionValue(AttributeSet attrs, String attrName) {
		Integer value = null;

		Integer attrIndex = getAttrIndex(attrs, attrName);
		if (attrIndex != null) {
			String attrValue = attrs.getAttributeValue(attrIndex);
			// Only resource references such as "@1234" are resolved; a literal value leaves the
			// height to the measure spec.
			if (Strings.startsWith(attrValue, "@")) {
				int resourceId = Integer.parseInt(attrValue.substring(1));
				value = getResources().getDimensionPixelSize(resourceId);
			}
		}

		return value;
	}

	private Integer getAttrIndex(AttributeSet attrs, String attrName) {
		Integer index = null;

		if (attrs != null) {
			for (int i = 0, size = attrs.getAttributeCount(); i < size; i++) {
				if (attrName.equals(attrs.getAttributeName(i))) {
					index = i;
					break;
				}
			}
		}

		return index;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getDrawable() != null) {
			int h;
			if (layoutHeight != null) {
				h = layoutHeight;
			} else {
				h = MeasureSpec.getSize(heightMeasureSpec);
			}
			// Width scales with the drawable's intrinsic aspect; a height of 200 with a 300 by 150
			// drawable measures 400 by 200.
			int w = h * getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
			setMeasuredDimension(w, h);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
