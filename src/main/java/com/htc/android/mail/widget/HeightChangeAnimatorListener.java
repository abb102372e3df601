/*
 * Animator listener for a sliding layout's height animation, built with a flag saying whether the
 * child is being shown or hidden. At start it notifies each registered listener of a show or hide
 * start; at end it undoes any fade, clears the animating flag, sets the final visibility and sends
 * the matching end callbacks.
 */
package com.htc.android.mail.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class HeightChangeAnimatorListener extends AnimatorListenerAdapter {
    final boolean showChild;
    final SlideAnimationLayout layout;
    HeightChangeAnimatorListener(SlideAnimationLayout layout, boolean showTag) {
        this.layout = layout;
        this.showChild = showTag;
    }
    @Override
    public void onAnimationStart(Animator animation) {
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug("SlideAnimationLayout", layout.number + ":" + "startHeightChangeAnimation" +
                    ",onAnimationStart");
        }
        if (!showChild) {
            for (int i = 0; i < layout.listeners.size(); i++) {
                layout.listeners.get(i).onHideAnimationStart();
            }
        } else {
            for (int i = 0; i < layout.listeners.size(); i++) {
                layout.listeners.get(i).onShowAnimationStart();
            }
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug("SlideAnimationLayout", layout.number + ":" + "startHeightChangeAnimation" + ",onAnimationEnd"
                    + ",showChild = " + showChild);
        }

        // With fading enabled, the child's alpha is forced back to 1 and the background cleared,
        // whatever values the animation left.
        if (layout.fadeEnabled) {
            layout.childLayout.setAlpha(1);
            layout.setBackgroundColor(Color.TRANSPARENT);
        }
        layout.animating = false;

        if (!showChild) {
            // A hidden layout becomes GONE before the hide-end callbacks run, so those callbacks
            // already see the final visibility.
            layout.setVisibility(View.GONE);
            for (int i = 0; i < layout.listeners.size(); i++) {
                layout.listeners.get(i).onHideAnimationEnd();
            }
        } else {
            layout.setVisibility(View.VISIBLE);
            for (int i = 0; i < layout.listeners.size(); i++) {
                layout.listeners.get(i).onShowAnimationEnd();
            }
            // Height goes back to wrap content only after the show-end callbacks have run.
            layout.setWrapContentHeight();
        }
    }
}
