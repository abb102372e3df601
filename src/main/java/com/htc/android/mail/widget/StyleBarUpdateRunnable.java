/*
 * Runnable that asks the style bar to show its popup window.
 */
package com.htc.android.mail.widget;

class StyleBarUpdateRunnable implements Runnable{
    final ComposeStyleBar owner;
    StyleBarUpdateRunnable(ComposeStyleBar owner){
        this.owner = owner;
    }
    public void run() {
        owner.showPopupWindow();
    }
}
