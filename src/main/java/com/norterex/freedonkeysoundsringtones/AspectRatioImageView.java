/*
 * Measures an ImageView so that its box follows the drawable's own width-to-height ratio. The
 * constructor reads the layout attributes once into final fields. onMeasure subtracts padding from
 * the offered size and may cap it by a fraction of a chosen ancestor's size. It then hands the
 * parent class exact measure specs computed from the drawable's intrinsic size, or passes the
 * offered specs through unchanged when no rule applies.
 */
package com.norterex.freedonkeysoundsringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean keepWidthAspect;
    private final boolean keepHeightAspect;
    /**
     * The ancestor whose size caps the measured size; it is matched by view id while walking up
     * the parent chain.
     */
    private final int referenceViewId;
    /**
     * Multipliers on the reference ancestor's size, both defaulting to 1; when both are 1 the
     * ancestor search is skipped even if a reference id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView( Context context, AttributeSet attrs ) { this( context, attrs, 0 ); }

    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0 );

        // The aspect attribute is a bit mask: bit 0x1 keeps the width and derives the height, bit
        // 0x2 keeps the height and derives the width, and both bits fit the image inside the box.
        keepWidthAspect = 1 == (typedArray.getInt( R.styleable.AspectRatioImageView_aspect, 0 ) & 0x1);
        keepHeightAspect = 2 == (typedArray.getInt( R.styleable.AspectRatioImageView_aspect, 0 ) & 0x2);
        // NO_ID means no reference ancestor, which turns off the ratio cap below.
        referenceViewId = typedArray.getResourceId( R.styleable.AspectRatioImageView_referenceView, View.NO_ID );
        widthRatio = typedArray.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1f );
        heightRatio = typedArray.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1f );

        // Every attribute has been read into a field above, so the TypedArray can be returned to
        // the pool here.
        typedArray.recycle();
    }

    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // Works in content size, the offered size minus padding; padding is added back only when
        // the final exact specs are built.
        double fWidth = MeasureSpec.getSize( widthMeasureSpec ) - paddingH;
        double fHeight = MeasureSpec.getSize( heightMeasureSpec ) - paddingV;

        // limit the available size to a fraction of the reference ancestor's size
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up from the parent and stops at the first ancestor with the matching id; if
            // none matches, the offered size is kept.
            for (View v = (View) getParent(); v != null; v = (View) v.getParent()) {
                if (v.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: measured width 1000, widthRatio 0.5 and padding 20
                        // give a cap of 480.
                        double fRefW = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - paddingH;
                        double fRefH = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - paddingV;

                        // A cap only shrinks the size and is ignored when it is not positive, for
                        // example before the ancestor has been measured.
                        if (fRefW > 0 && fWidth > fRefW) fWidth = fRefW;
                        if (fRefH > 0 && fHeight > fRefH) fHeight = fRefH;
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (null != drawable) {
            if (keepWidthAspect && keepHeightAspect) {
                double fIntrinsicW = drawable.getIntrinsicWidth();
                double fIntrinsicH = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so fitting needs both dimensions
                // to be positive.
                if (fIntrinsicW > 0 && fIntrinsicH > 0) {
                    // The smaller factor makes the image fit both ways. Example: a 300x200 content
                    // area and a 100x50 drawable give factors 3 and 4; 3 wins, so the view becomes
                    // 300x150 plus padding.
                    double fFactor = Math.min( Math.abs( fWidth / fIntrinsicW ), Math.abs( fHeight / fIntrinsicH ) );
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec( (int) (fIntrinsicW * fFactor + 0.5) + paddingH, MeasureSpec.EXACTLY ),
                            MeasureSpec.makeMeasureSpec( (int) (fIntrinsicH * fFactor + 0.5) + paddingV, MeasureSpec.EXACTLY ) );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else if (keepWidthAspect) {
                double fIntrinsicW = drawable.getIntrinsicWidth();
                double fIntrinsicH = drawable.getIntrinsicHeight();
                if (fIntrinsicW > 0) {
                    // Height follows the content width, and adding 0.5 before the cast rounds to
                    // the nearest pixel. Example: width 300 with a 100x50 drawable gives height
                    // 150.
                    int height = (int) (fWidth * fIntrinsicH / fIntrinsicW + 0.5);
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec( height + paddingV, MeasureSpec.EXACTLY ) );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else if (keepHeightAspect) {
                double fIntrinsicW = drawable.getIntrinsicWidth();
                double fIntrinsicH = drawable.getIntrinsicHeight();
                if (fIntrinsicH > 0) {
                    // Width follows the content height the same way. Example: height 150 with a
                    // 100x50 drawable gives width 300.
                    int width = (int) (fHeight * fIntrinsicW / fIntrinsicH + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec( width + paddingH, MeasureSpec.EXACTLY ),
                            heightMeasureSpec );
                } else {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
        } else {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
    }

}
