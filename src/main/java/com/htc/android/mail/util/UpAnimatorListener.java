/*
 * Bridges the release AnimatorSet to ClickAnimationWrapper. A start marks the up phase as running,
 * while end and cancel both clear the pressed and up-animating flags, so a later release is
 * ignored until the next press animation starts. After each state update, every registered
 * ClickAnimationListener is notified in list order, and a cancel is also logged.
 */
package com.htc.android.mail.util;

import android.animation.Animator;

import com.htc.android.mail.Logger;

class UpAnimatorListener implements Animator.AnimatorListener {

    final ClickAnimationWrapper wrapper;

    UpAnimatorListener(ClickAnimationWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        this.wrapper.startUpAnimation();
        for (int i = 0; i < this.wrapper.listeners.size(); i++) {
            this.wrapper.listeners.get(i).onUpStart();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.wrapper.finishUpAnimation();
        for (int i = 0; i < this.wrapper.listeners.size(); i++) {
            this.wrapper.listeners.get(i).onUpEnd();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        Logger.log("ClickAnimationWrapper", "mUpAnimatorSet,onAnimationCancel");
        this.wrapper.cancelUpAnimation();
        for (int i = 0; i < this.wrapper.listeners.size(); i++) {
            this.wrapper.listeners.get(i).onUpCancel();
        }
    }
}
