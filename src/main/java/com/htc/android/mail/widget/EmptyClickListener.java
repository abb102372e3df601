/*
 * Click listener whose handler does nothing, so a click on the view it is set on has no effect.
 */
package com.htc.android.mail.widget;

import android.view.View;

class EmptyClickListener implements View.OnClickListener{
    final ReadScreenExpandItem owner;
    EmptyClickListener(ReadScreenExpandItem owner){
        this.owner = owner;
    }
    public void onClick(View v) { }
}
