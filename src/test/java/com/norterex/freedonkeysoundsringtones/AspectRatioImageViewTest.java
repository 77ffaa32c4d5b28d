/*
 * Checks how AspectRatioImageView measures itself under given aspect attributes and measure specs.
 * Each test builds the view from an attribute set and a drawable of known intrinsic size, measures
 * it directly, and compares the measured width and height.
 */
package com.norterex.freedonkeysoundsringtones;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** Measuring rules of {@link AspectRatioImageView}. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void keepWidthDerivesHeightFromDrawableAspect() {
        // 300 px wide with a 4:3 drawable gives 225 px high.
        assertMeasured( view( "keepWidth", shape( 400, 300 ) ), 300, EXACTLY, 1000, AT_MOST, 300, 225 );
    }

    @Test
    public void keepHeightDerivesWidthFromDrawableAspect() {
        // A height of exactly 150 with a 400x300 drawable gives a width of 150 * 400 / 300 = 200;
        // the AT_MOST 1000 width does not bind.
        assertMeasured( view( "keepHeight", shape( 400, 300 ) ), 1000, AT_MOST, 150, EXACTLY, 200, 150 );
    }

    @Test
    public void keepBothFitsInsideBothLimits() {
        // 200x100 in 300x300 scales by 1.5; the width is the tighter limit.
        assertMeasured( view( "keepWidth|keepHeight", shape( 200, 100 ) ), 300, AT_MOST, 300, AT_MOST, 300, 150 );
    }

    @Test
    public void referenceAncestorCapsTheAvailableSize() {
        // The referenceView attribute names the android content id, which the FrameLayout below
        // takes on so the view finds it among its ancestors.
        AspectRatioImageView view = view( Robolectric.buildAttributeSet()
                .addAttribute( R.attr.aspect, "keepWidth|keepHeight" )
                .addAttribute( R.attr.referenceView, "@android:id/content" )
                .addAttribute( R.attr.widthRatio, "0.5" ), shape( 200, 100 ) );
        // Padding of 10 on each side accounts for the 20 subtracted in each direction of the
        // expected size.
        view.setPadding( 10, 10, 10, 10 );
        FrameLayout reference = new FrameLayout( RuntimeEnvironment.getApplication() );
        reference.setId( android.R.id.content );
        // The reference is never measured here, so the 400 in the expected numbers comes from
        // these layout params.
        reference.setLayoutParams( new ViewGroup.LayoutParams( 400, 400 ) );
        reference.addView( view );
        // 400 * 0.5 - 20 padding leaves 180 content pixels wide, so 180x90 plus the padding.
        assertMeasured( view, 1000, AT_MOST, 1000, AT_MOST, 200, 110 );
    }

    @Test
    public void noDrawableOrNoIntrinsicSizeMeasuresNormally() {
        // keepWidth would give 225 px high with a 4:3 drawable; a plain ImageView reports 0 with no
        // drawable and 1 for a drawable without intrinsic size.
        assertMeasured( view( "keepWidth", null ), 300, EXACTLY, 500, AT_MOST, 300, 0 );
        assertMeasured( view( "keepWidth|keepHeight", new ColorDrawable( 0xff00ff00 ) ), 300, EXACTLY, 500, AT_MOST, 300, 1 );
    }

    /**
     * Sets only the aspect attribute, so no reference view or ratio applies.
     */
    private static AspectRatioImageView view( String aspect, Drawable drawable ) {
        return view( Robolectric.buildAttributeSet().addAttribute( R.attr.aspect, aspect ), drawable );
    }

    private static AspectRatioImageView view( AttributeSetBuilder attrs, Drawable drawable ) {
        AspectRatioImageView view = new AspectRatioImageView( RuntimeEnvironment.getApplication(), attrs.build() );
        view.setImageDrawable( drawable );
        return view;
    }

    /**
     * ShapeDrawable is used because its intrinsic size can be set; the view's aspect comes from
     * these two numbers.
     */
    private static Drawable shape( int width, int height ) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth( width );
        drawable.setIntrinsicHeight( height );
        return drawable;
    }

    private static void assertMeasured( AspectRatioImageView view, int width, int widthMode, int height, int heightMode,
            int expectedWidth, int expectedHeight ) {
        // Builds each spec from a size and a mode, so AT_MOST sizes are upper limits and EXACTLY
        // sizes are fixed.
        view.measure( MeasureSpec.makeMeasureSpec( width, widthMode ), MeasureSpec.makeMeasureSpec( height, heightMode ) );
        assertEquals( "width", expectedWidth, view.getMeasuredWidth() );
        assertEquals( "height", expectedHeight, view.getMeasuredHeight() );
    }
}
