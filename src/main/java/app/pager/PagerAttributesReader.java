/*
 * Copies styled XML attribute values into a PagerSettings instance. readAttributes obtains a
 * TypedArray for AttributeIds.pagerAttributes and passes it to two helpers that read values by
 * index, each with a default for an absent attribute, then recycles the array. The indices are
 * positions within that attribute array, so they must follow its order. A null AttributeSet does
 * nothing and leaves the settings' own field defaults in place.
 */
package app.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.px.PxConverter;
import app.resources.AttributeIds;

public class PagerAttributesReader {
    private final PagerSettings settings;

    public PagerAttributesReader(PagerSettings pagerSettings) {
        settings = pagerSettings;
    }

    private void readTransformAttributes(TypedArray attrs) {
        int scrollDuration = attrs.getInteger(9, 3000);
        boolean enableFade = attrs.getBoolean(0, true);
        boolean enableScale = attrs.getBoolean(1, true);
        // getDimension returns pixels as a float, and the cast truncates them, so 12.7px becomes
        // 12. An absent margin attribute sets the page margin to 0, replacing the 20dp field
        // default.
        int pageMargin = (int) attrs.getDimension(10, 0);
        int offset = (int) attrs.getDimension(13, 0);
        // A single attribute drives both the left and right margins, and its -1000 default matches
        // the field defaults in PagerSettings.
        int leftMargin = (int) attrs.getDimension(12, -1000.0f);
        int transitionMode = attrs.getInt(11, 0);
        int offscreenLimit = attrs.getInt(14, 0);
        settings.setScrollDuration(scrollDuration);
        settings.setEnableFade(enableFade);
        settings.setEnableScale(enableScale);
        settings.setPageMargin(pageMargin);
        settings.setOffset(offset);
        settings.setLeftMargin(leftMargin);
        settings.setRightMargin(leftMargin);
        settings.setTransitionMode(transitionMode);
        settings.setOffscreenLimit(offscreenLimit);
    }

    private void readStyleAttributes(TypedArray attrs) {
        int certicalEndColor = attrs.getColor(2, Color.parseColor("#8C18171C"));
        int certicalStartColor = attrs.getColor(4, Color.parseColor("#8C6C6D72"));
        // A single base size in pixels, 8dp by default, sets both animator widths, the scale and
        // the offset, and the offset is half of it. For example, 24px gives an offset of 12, and
        // integer division turns 25px into 12 as well.
        int baseSize = (int) attrs.getDimension(5, PxConverter.dpToPx(8.0f));
        int currentPosition = attrs.getInt(3, 0);
        int animatorStep = attrs.getInt(7, 0);
        int animatorDuration = attrs.getInt(6, 0);
        int peekMode = attrs.getInt(8, 0);
        settings.setAnimatorRange(certicalStartColor, certicalEndColor);
        settings.setAnimatorSize(baseSize, baseSize);
        settings.setCurrentPosition(currentPosition);
        settings.setAnimatorStep(animatorStep);
        settings.setAnimatorDuration(animatorDuration);
        settings.setPeekMode(peekMode);
        settings.setAnimatorScale(baseSize);
        settings.setAnimatorOffset(baseSize / 2);
    }

    public void readAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, AttributeIds.pagerAttributes);
        readTransformAttributes(typedArray);
        readStyleAttributes(typedArray);
        // Both helpers must finish reading before this call, because the TypedArray cannot be used
        // after it is recycled.
        typedArray.recycle();
    }
}
