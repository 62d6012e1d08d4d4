/*
 * Adds no behaviour: both constructors only pass through to RadioGroup, and the two-argument one
 * is what layout inflation calls with the XML attributes.
 */
package com.player.tubevideo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The row of tabs (related, info, comments) under the floating player: a plain RadioGroup that
 * layouts name by this class.
 */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
