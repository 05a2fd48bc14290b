/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, as chosen by the aspectMode
 * attribute read in the constructor. onMeasure takes the space offered by the measure specs minus
 * padding, and may cap it by a scaled size of a chosen ancestor. It then derives the missing
 * dimension, or both, from the drawable and passes exact specs to ImageView's own measuring. With
 * no drawable, a drawable without a positive intrinsic size, or neither mode bit set, it measures
 * as a plain ImageView.
 */
package com.drarovik.flute;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Id of the ancestor whose size, scaled by widthRatio and heightRatio, caps the content space
	 * in onMeasure.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMode is a bit set: bit 1 derives height from width, bit 2 derives width from
		// height, and both together fit the drawable inside the available space.
		this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// Without limitParent there is no ancestor limit; the limit is also skipped when both
		// ratios are 1.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitParent, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int pw = getPaddingLeft()+getPaddingRight();
		int ph = getPaddingTop()+getPaddingBottom();
		
		// Content space inside the padding, held as doubles so the ratio arithmetic below is not
		// truncated until the final specs are built.
		double mw = MeasureSpec.getSize(widthMeasureSpec)-pw;
		double mh = MeasureSpec.getSize(heightMeasureSpec)-ph;
		
		// the limit of this view's width and height may be those of a parent view
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View)this.getParent();
			// Walks up the view tree to the first ancestor with the matching id; if none matches,
			// the loop ends past the root and no cap applies.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams grandparentLayoutParams = parent.getLayoutParams();
					
					if (grandparentLayoutParams != null) {
						double pmw;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead.
						if (grandparentLayoutParams.width > 0) {
							pmw = grandparentLayoutParams.width*widthRatio-pw;
						} else {
							pmw = parent.getMeasuredWidth()*widthRatio-pw;
						}
						double pmh;
						if (grandparentLayoutParams.height > 0) {
							pmh = grandparentLayoutParams.height*heightRatio-ph;
						} else {
							pmh = parent.getMeasuredHeight()*heightRatio-ph;
						}
						// The cap only shrinks the space: an ancestor 600 px wide with widthRatio
						// 0.5 and 20 px of padding gives pmw 280, so mw 400 becomes 280 while mw
						// 200 stays.
						if (pmw > 0 && mw > pmw) {
							mw = pmw;
						}
						if (pmh > 0 && mh > pmh) {
							mh = pmh;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();
		
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				// fill input space as much as possible keeping aspect ratio
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
	
				if (dw > 0 && dh > 0) {
					// Scales by the tighter fit: with 300 by 400 available and a 100 by 50
					// drawable, factor is min(3, 8) = 3, giving 300 by 150. Adding 0.5 before the
					// cast rounds to the nearest pixel, and padding is added back because specs
					// give the outer size.
					double factor = Math.min(Math.abs(mw/dw), Math.abs(mh/dh));
	
					super.onMeasure
							(
									MeasureSpec.makeMeasureSpec((int)(dw*factor+0.5)+pw, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int)(dh*factor+0.5)+ph, MeasureSpec.EXACTLY)
							);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				// preserve view width and calculate height
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					// Keeps the incoming width spec and fixes the height: mw 200 and a 400 by 300
					// drawable give 200 * 300 / 400 + 0.5 = 150.5, truncated to 150 plus vertical
					// padding.
					double rh = mw * d.getIntrinsicHeight() / dw + 0.5;
					super.onMeasure(
									widthMeasureSpec,
									MeasureSpec.makeMeasureSpec((int)rh+ph, MeasureSpec.EXACTLY)
								   );
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				// preserve view height and calculate width
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					// Mirror of the case above: the height spec is kept and the width follows from
					// mh and the drawable's width-to-height ratio.
					double rw = mh * d.getIntrinsicWidth() / dh + 0.5;
					super.onMeasure(
									MeasureSpec.makeMeasureSpec((int)rw+pw, MeasureSpec.EXACTLY),
									heightMeasureSpec
								   );
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// use default behavior
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
