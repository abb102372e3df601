/*
 * Runnable that makes the style bar's detail view visible when it runs.
 */
package com.htc.android.mail.widget;

import android.view.View;

class StyleBarShowRunnable implements Runnable {
    final ComposeStyleBar owner;
    StyleBarShowRunnable(ComposeStyleBar owner){
        this.owner = owner;
    }
    public void run() {
        owner.detailView.setVisibility(View.VISIBLE);
    }
}
