/*
 * Bridges the press AnimatorSet to ClickAnimationWrapper. Each start, end or cancel first updates
 * the wrapper's flags, then calls the matching method on every registered ClickAnimationListener
 * in list order. A start sets pressed, which a later release requires; end and cancel only clear
 * the down-animating flag.
 */
package com.htc.android.mail.util;

import android.animation.Animator;

class DownAnimatorListener implements Animator.AnimatorListener {

    final ClickAnimationWrapper wrapper;

    DownAnimatorListener(ClickAnimationWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        this.wrapper.beginPress();
        for (int i = 0; i < this.wrapper.listeners.size(); i++) {
            this.wrapper.listeners.get(i).onDownStart();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.wrapper.finishDownAnimation();
        for (int i = 0; i < this.wrapper.listeners.size(); i++) {
            this.wrapper.listeners.get(i).onDownEnd();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.wrapper.cancelDownAnimation();
        for (int i = 0; i < this.wrapper.listeners.size(); i++) {
            this.wrapper.listeners.get(i).onDownCancel();
        }
    }
}
