package com.renvafen.d2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that resizes itself to keep the drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean fitWidth;
  private final boolean fitHeight;
  private final int ratioViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray attributes = context.obtainStyledAttributes(attrs,
      R.styleable.AspectRatioImageView, defStyle, 0);

    // Fit type flags (1 = fit width, 2 = fit height)
    fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fitType, 0) & 1) == 1;
    fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fitType, 0) & 2) == 2;

    // Id of the ancestor view the ratios refer to
    ratioViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);

    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio,
      1.0f);
    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio,
      1.0f);

    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int widthMode = MeasureSpec.getMode(widthSpec);
    int heightMode = MeasureSpec.getMode(heightSpec);
    int widthSize = MeasureSpec.getSize(widthSpec);
    int heightSize = MeasureSpec.getSize(heightSpec);

    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();

    // Space left for the image after padding; with an UNSPECIFIED mode the spec size may be 0,
    // which makes the scale below 0.
    double maxWidth = MeasureSpec.getSize(widthSpec) - paddingWidth;
    double maxHeight = MeasureSpec.getSize(heightSpec) - paddingHeight;

    // The ancestor search runs only when an id is set and a ratio differs from 1.0; with both
    // ratios at 1.0 the cap is skipped entirely.
    if (ratioViewId != -1
      && (widthRatio != 1.0
      || heightRatio != 1.0)) {
      ViewParent view = getParent();
      // Walks up the parent chain to the first ancestor whose id matches and stops there; if none
      // matches, the spec sizes stay the cap.
      while (view != null) {
        if (view instanceof View) {
          if (((View) view).getId() == ratioViewId) {
            ViewGroup.LayoutParams lp = ((View) view).getLayoutParams();
            if (lp != null) {
              double relativeWidth, relativeHeight;
              // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT are
              // negative, so the ancestor's last measured width is used instead, e.g. 400 measured
              // * 0.5 - 20 padding = 180.
              if (lp.width > 0) {
                relativeWidth = (lp.width * widthRatio) - paddingWidth;
              } else {
                relativeWidth =
                  (((View) view).getMeasuredWidth() * widthRatio) - paddingWidth;
              }
              if (lp.height > 0) {
                relativeHeight = (lp.height * heightRatio) - paddingHeight;
              } else {
                relativeHeight =
                  (((View) view).getMeasuredHeight() * heightRatio) - paddingHeight;
              }
              // The ratio can only shrink the limit, never grow it, and a non-positive result such
              // as an unmeasured ancestor is ignored.
              if (relativeWidth > 0.0 && maxWidth > relativeWidth) {
                maxWidth = relativeWidth;
              }
              if (relativeHeight > 0.0 && maxHeight > relativeHeight) {
                maxHeight = relativeHeight;
              }
            }
            break;
          }
        }
        view = view.getParent();
      }
    }

    Drawable d = getDrawable();

    if (d != null) {
      if (fitWidth && fitHeight) {
        // If both fitWidth and fitHeight are true, we need to resize the image
        // so that it maximally utilizes the available space while keeping its
        // aspect ratio.

        double intrinsicWidth = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();

        // Cannot divide by zero
        if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
          // Calculate the scale difference
          double differenceScale = Math.min(
            Math.abs(maxWidth / intrinsicWidth),
            Math.abs(maxHeight / intrinsicHeight));

          // Resize both the intrinsic width and height by the scale difference in
          // order to keep the aspect ratio of the image intact
          int finalWidth = (int) (intrinsicWidth * differenceScale + 0.5);
          int finalHeight = (int) (intrinsicHeight * differenceScale + 0.5);

          // Add the padding to the sides of the image
          finalWidth += paddingWidth;
          finalHeight += paddingHeight;

          // Both dimensions are forced EXACTLY, so the parent's spec modes no longer apply to this
          // view.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY)
          );
        } else {
          // Do not resize
          super.onMeasure(widthSpec, heightSpec);
        }
      } else if (fitWidth) {
        // If only fitWidth is true, we need to resize the image so that it
        // maximally utilizes the available width while keeping its aspect ratio

        double intrinsicWidth = d.getIntrinsicWidth();

        // Cannot divide by zero
        if (intrinsicWidth > 0.0) {
          // Calculate the new height based on the new width
          int finalHeight =
            (int) (0.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth);

          // Add the padding to the sides of the image
          finalHeight += paddingHeight;

          super.onMeasure(widthSpec,
            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
        } else {
          // Do not resize
          super.onMeasure(widthSpec, heightSpec);
        }
      } else if (fitHeight) {
        // If only fitHeight is true, we need to resize the image so that it
        // maximally utilizes the available height while keeping its aspect
        // ratio

        double intrinsicHeight = d.getIntrinsicHeight();

        // Cannot divide by zero
        if (intrinsicHeight > 0.0) {
          // Calculate the new width based on the new height
          int finalWidth =
            (int) (0.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight);

          // Add the padding to the sides of the image
          finalWidth += paddingWidth;

          super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth,
            MeasureSpec.EXACTLY), heightSpec);
        } else {
          // Do not resize
          super.onMeasure(widthSpec, heightSpec);
        }
      } else {
        // Do not resize
        super.onMeasure(widthSpec, heightSpec);
      }
    } else {
      // Do not resize
      super.onMeasure(widthSpec, heightSpec);
    }
  }
}
