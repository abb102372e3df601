/*
 * Fills an int table once, when the class loads, indexed by each corner's enum ordinal, so a
 * switch can run on fixed case numbers.
 */
package com.htc.android.mail.widget;

/**
 * Maps HandlePosition ordinals (resize corners) to case numbers 1 to 4 for switch statements.
 */
class ResizeCornerSwitchMap {
    /**
     * Sized to the enum's current constant count; any constant not set below keeps the default 0.
     */
    static final int[] $SwitchMap$com$htc$android$mail$widget$ComposeResizeView$ResizeCorner =
            new int[ComposeResizeView.HandlePosition.values().length];

    static {
        // Each entry has its own try, so if a constant is missing from the enum at run time only
        // its slot stays 0 and the others are still filled. Example: the slot at BOTTOM_LEFT's
        // ordinal gets 2.
        try {
            $SwitchMap$com$htc$android$mail$widget$ComposeResizeView$ResizeCorner[ComposeResizeView.HandlePosition.BOTTOM_RIGHT
                    .ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$htc$android$mail$widget$ComposeResizeView$ResizeCorner[ComposeResizeView.HandlePosition.BOTTOM_LEFT
                    .ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$htc$android$mail$widget$ComposeResizeView$ResizeCorner[ComposeResizeView.HandlePosition.TOP_RIGHT
                    .ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$htc$android$mail$widget$ComposeResizeView$ResizeCorner[ComposeResizeView.HandlePosition.TOP_LEFT
                    .ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
