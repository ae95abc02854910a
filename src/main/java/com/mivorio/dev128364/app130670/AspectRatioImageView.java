/*
 * Sizes an ImageView so that its drawable keeps its width-to-height proportion, fixing one or both
 * sides from the space offered. The constructor reads the aspect flags, a related view id and two
 * ratios once from styled attributes. onMeasure may first shrink the available space to a fraction
 * of a matching ancestor's size. It then picks a branch by the flags and hands EXACTLY specs to
 * ImageView's own measuring. With no drawable, or no usable intrinsic size, it measures as a plain
 * ImageView.
 */
package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean keepAspectWidth;
    private final boolean keepAspectHeight;
    private final int relatedViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a =  context.obtainStyledAttributes(attrs, LibraryResources.StyleableIds.AspectRatioImageView, defStyle, 0);

        int keepAspect = a.getInt(0, 0);
        // Attribute 0 is a bit mask: 0x01 sets keepAspectWidth and 0x02 sets keepAspectHeight, so
        // 3 sets both and the default 0 sets neither.
        keepAspectWidth = (keepAspect & 0x01) == 0x01;
        keepAspectHeight = (keepAspect & 0x02) == 0x02;

        // The default -1 means there is no related view, and it turns off the ancestor search in
        // onMeasure.
        relatedViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        
        // Every attribute must be read before the TypedArray is recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off here, so this value can be negative when the padding is larger than
        // the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());

        // Limit the available size to a fraction of the related ancestor view's size
        if (relatedViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parentViewParent = getParent();

            // Walks up the ancestors until one has relatedViewId, and stops when the parent is no
            // longer a View, such as at the top of the hierarchy.
            while (parentViewParent instanceof View) {

                View parentView = (View) parentViewParent;
                if (parentView.getId() == relatedViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is used as given, while MATCH_PARENT or
                        // WRAP_CONTENT fall back to the ancestor's last measured width. Example:
                        // lp.width 600, widthRatio 0.5 and padding 10+10 give 300-20 = 280.
                        double relWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
                        relWidth *= widthRatio;
                        relWidth -= getPaddingLeft() + getPaddingRight();

                        double relHeight = (lp.height > 0) ? lp.height : parentView.getMeasuredHeight();
                        relHeight *= heightRatio;
                        relHeight -= getPaddingTop() + getPaddingBottom();

                        // The limit only shrinks the available size, and a non-positive limit,
                        // such as one from an ancestor not yet measured, is ignored.
                        if (relWidth > 0 && availableWidth > relWidth) availableWidth = relWidth;
                        if (relHeight > 0 && availableHeight > relHeight) availableHeight = relHeight;
                    }
                    // The search ends at the first matching ancestor, even when it has no layout
                    // params.
                    break;
                }
                parentViewParent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (null == drawable) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (keepAspectWidth && keepAspectHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();

            // A drawable without an intrinsic size reports -1, so there is no ratio to keep; nor is
            // there a size to fit when neither side is bounded.
            if (intrinsicWidth <= 0 || intrinsicHeight <= 0
                    || (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Math.abs keeps the scale non-negative when padding has made the available size
            // negative.
            double scaleX = Math.abs(availableWidth / intrinsicWidth);
            double scaleY = Math.abs(availableHeight / intrinsicHeight);
            // The smaller scale makes the image fit both ways. Example: 200x100 in 480x400 gives
            // 2.4 and 4, so 480x240 plus padding. An unbounded side (size 0) is left out.
            double scale = widthMode == MeasureSpec.UNSPECIFIED ? scaleY
                    : heightMode == MeasureSpec.UNSPECIFIED ? scaleX : Math.min(scaleX, scaleY);

            // Adding 0.5 before the int cast rounds a non-negative size to the nearest pixel, so
            // 240.4 becomes 240 and 240.5 becomes 241.
            int newWidth = (int) (0.5 + (intrinsicWidth * scale)) + (getPaddingLeft() + getPaddingRight());
            int newHeight = (int) (0.5 + (intrinsicHeight * scale)) + (getPaddingTop() + getPaddingBottom());

            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            return;
        }

        if (keepAspectWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();

            // An unbounded width gives no width for the height to follow.
            if (intrinsicWidth <= 0 || widthMode == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Only the height follows the ratio, and the width spec is passed through unchanged.
            // Example: a 200x100 drawable with 300 available width gives a height of 150, plus the
            // vertical padding.
            double newHeight = availableWidth * intrinsicHeight / intrinsicWidth;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + newHeight) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
            return;
        }

        if (keepAspectHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();

            // An unbounded height gives no height for the width to follow.
            if (intrinsicHeight <= 0 || heightMode == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Example: a 200x100 drawable with 100 available height gives a width of 200, plus the
            // horizontal padding, and the height spec is kept.
            double newWidth = availableHeight * intrinsicWidth / intrinsicHeight;
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + newWidth) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY), heightMeasureSpec);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
