package com.htc.lib1.popup.widget;

import android.view.View;

class BubbleShowRunnable implements Runnable
{
    final BubblePopupWindow bubble;
    
    BubbleShowRunnable( BubblePopupWindow bp )
    {
        bubble = bp;
    }

    @Override
    public void run()
    {
        View anchorView= bubble.getAnchorView();
        
        // Show only once the anchor view is attached to a window
        if( anchorView != null && anchorView.getWindowToken() != null )
        {
          bubble.show();
        }
    }
}
