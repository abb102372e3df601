/*
 * Click handler that does nothing while the slide layout is animating. Otherwise it flips
 * attachmentsFull, then hides the slide layout when attachmentCount is 0 or redraws the attachment
 * list in the new state.
 */
package com.htc.android.mail;

import android.view.View;

class RecipientsToggleListener implements View.OnClickListener
{
    final ComposeActivity activity;

    RecipientsToggleListener(final ComposeActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public void onClick(View v)
    {
        if(!activity.slideLayout.isAnimating())
        {
            activity.attachmentsFull = !activity.attachmentsFull;
            if(activity.attachmentCount == 0)
            {
                if(activity.slideLayout != null)
                    activity.slideLayout.setVisibility(View.GONE);
            }
            else
            {
                activity.updateAttachList(activity.attachmentsFull, true);
            }

        }
    }
}
