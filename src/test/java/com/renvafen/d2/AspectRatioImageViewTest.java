package com.renvafen.d2;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.widget.FrameLayout;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Measures a 160x120 image in a 320 wide, at most 480 high space inside a 1000x500 ancestor named main. */
    List<Integer> measure(String fitType, String heightRatio, String ratioView) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitType, fitType).addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.ratioViewId, ratioView).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(160);
        image.setIntrinsicHeight(120);
        view.setImageDrawable(image);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.main);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 500));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        view.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(480, AT_MOST));
        return Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void fitsTheWidthTheHeightOrBothKeepingTheImagesRatio() {
        // The 160x120 image is 4:3, so an exact width of 320 gives a height of 240.
        assertEquals(Arrays.asList(320, 240), measure("width", "1.0", "@id/main"));
        assertEquals(Arrays.asList(320, 240), measure("width|height", "1.0", "@id/main"));
        // Fit height alone: the width follows the 480 the height may take, whatever the width spec
        // says, and the height is left to the image view.
        assertEquals(Arrays.asList(640, 120), measure("height", "1.0", "@id/main"));
    }

    @Test
    public void aRatioOfTheNamedAncestorCapsTheSpaceButNeverGrowsIt() {
        // At 0.3 the ancestor's 1000x500 shrinks to 300x150; the 4:3 image fits that at 200x150.
        assertEquals(Arrays.asList(200, 150), measure("width|height", "0.3", "@id/main"));
        // At 2.0 the space would be 2000x1000, larger than the parent's 320x480, so the parent's
        // space stays.
        assertEquals(Arrays.asList(320, 240), measure("width|height", "2.0", "@id/main"));
        // An id that no ancestor has leaves the space as the parent gave it.
        assertEquals(Arrays.asList(320, 240), measure("width|height", "0.3", "@id/tracks"));
    }
}
