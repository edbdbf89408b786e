/*
 * Sizes an image view to its drawable's aspect ratio along the axes picked by the adjust
 * attribute. The constructor reads the layout attributes once into final fields. onMeasure then
 * takes the space inside the padding and may shrink it to a fraction of a named ancestor's size.
 * It derives the adjusted dimension from the drawable's intrinsic width and height and passes it
 * to ImageView as an EXACTLY spec. Any case it cannot scale falls back to the incoming specs
 * unchanged.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * With bit 1 of adjust, onMeasure derives the height from the width. With bit 2, it derives
     * the width from the height. A value of 3 sets both and fits the drawable inside both limits.
     */
    final private boolean widthAdjust, heightAdjust;
    /**
     * Fractions of the ancestor's size. If both stay at their default of 1, the ancestor limit is
     * off even when parentId is set.
     */
    final private double widthRatio, heightRatio;
    /**
     * Id of the ancestor the ratios apply to, or NO_ID when the attribute is absent.
     */
    final private int parentId;

    /**
     * Two-argument constructor called when the view is inflated from XML; it passes 0 as the
     * default style attribute.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The attributes are read once and the TypedArray is recycled at the end, so the fields
        // stay fixed for the view's lifetime.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        widthAdjust = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                & 1) == 1);
        heightAdjust = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                & 2) == 2);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId,
                View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
                1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding on each axis, and the space left inside it
        int maxDesiredWidth = getPaddingLeft() + getPaddingRight();
        int maxDesiredHeight = getPaddingTop() + getPaddingBottom();
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - maxDesiredWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - maxDesiredHeight;

        // If set, limit the space to a ratio of an ancestor layout's dimensions
        if ((parentId != NO_ID)
                && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up from the direct parent to the first view whose id is parentId. If a
            // non-View parent such as the view root comes first, no limit applies.
            ViewParent parentLoop = this.getParent();
            double space;
            while (parentLoop instanceof View) {
                if (((View) parentLoop).getId() == parentId) {
                    ViewGroup.LayoutParams parentLayoutParams = ((View) parentLoop)
                            .getLayoutParams();
                    if (parentLayoutParams != null) {
                        // Width
                        if (parentLayoutParams.width > 0) {
                            space = parentLayoutParams.width;
                        }
                        else {
                            space = ((View) parentLoop).getMeasuredWidth();
                        }
                        space = (space * widthRatio) - maxDesiredWidth;
                        // Only a positive, tighter limit is kept; a zero or negative result leaves
                        // the spec-derived space as it was.
                        if (space > 0 && availableWidth > space) {
                            availableWidth = space;
                        }

                        // Height
                        if (parentLayoutParams.height > 0) {
                            space = parentLayoutParams.height;
                        }
                        else {
                            space = ((View) parentLoop).getMeasuredHeight();
                        }
                        space = (space * heightRatio) - maxDesiredHeight;
                        if (space > 0 && availableHeight > space) {
                            availableHeight = space;
                        }
                    }
                    break;
                }
                else {
                    parentLoop = parentLoop.getParent();
                }
            }
        }

        final Drawable d = this.getDrawable();
        if (d != null) {
            if ((widthAdjust && heightAdjust)) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 here and take the standard
                // measurement instead.
                if (w > 0 && h > 0) {
                    // The smaller scale factor keeps the drawable inside both limits. A 200x100
                    // drawable in 480x300 space has factors 2.4 and 3, so it becomes 480x240
                    // before padding is added.
                    double factor = Math.min(Math.abs(availableWidth / w),
                            Math.abs(availableHeight / h));
                    w = factor * w;
                    h = factor * h;
                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
                    maxDesiredWidth += (int) (w + 0.5);
                    maxDesiredHeight += (int) (h + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(maxDesiredWidth,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxDesiredHeight,
                            MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthAdjust) {
                final double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Height follows the available width at the drawable's ratio: a 200x100
                    // drawable with 480 pixels available gets 240. The width spec passes through
                    // unchanged.
                    double desired = availableWidth * d.getIntrinsicHeight() / w;
                    maxDesiredHeight += (int) (desired + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxDesiredHeight,
                            MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (heightAdjust) {
                final double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double desired = availableHeight * d.getIntrinsicWidth() / h;
                    maxDesiredWidth += (int) (desired + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(maxDesiredWidth,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
