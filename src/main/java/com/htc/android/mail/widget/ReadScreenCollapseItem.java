/*
 * Collapsed form of a message in the read thread: a ReadItemHeader whose secondary line is the
 * message's date string, and which reports its measured height to the thread content both as an
 * HTML placeholder block and as a JSON height entry. attachCallback must be called first; it
 * points itemHeader at this view and registers the adapter as callback, and until then both height
 * methods add nothing.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.read.ContentBuilder;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.read.MailThreadListView;
import com.htc.android.mail.util.ReadScreenUtil;

import org.json.JSONArray;

public class ReadScreenCollapseItem extends ReadItemHeader 
        implements  MailThreadListView.DivHeightWriter
{
    
    public ReadItemHeader itemHeader;
    private ReadScreenUtil.MessageData item2;
    /**
     * Only stored and returned here, through the two accessors at the end.
     */
    private boolean mPreventRecycleImmediately = false;

    public ReadScreenCollapseItem(Context context)
    {
        super(context);
    }

    public ReadScreenCollapseItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void attachCallback(MailThreadAdapter adapter)
    {
        itemHeader = this;
        setCallback(adapter);
    }
    
    @Override
    public void bind(ReadScreenUtil.MessageData item, boolean flag)
    {
        item2 = item;
        super.bind(item, flag);
        // Runs after super.bind because bind resets the content description that setSecondaryText
        // appends the date to.
        super.setSecondaryText(item.dateString);
    }
    
    public void appendToHtml(ContentBuilder builder, StringBuilder result, float density, boolean isfake, MailThreadAdapter.OffsetList offsetList)
    {
        int itemHeaderH;
        // A hidden or unattached header contributes no block and no offset.
        if (itemHeader != null && itemHeader.getVisibility() == View.VISIBLE)
        {
            itemHeaderH = itemHeader.getMeasuredHeight();            
            if (MailSettings.debugLog)
            	Logger.log("ReadScreenCollapseMailItem", "mItemHeader measrueH: " + itemHeaderH);
            // The height is written in pixels and divided by density; e.g. 144 px at density 3.0
            // gives 48, the same value recorded in offsetList.
            result.append(ContentBuilder.buildBlock("readItemHeader", itemHeaderH, (itemHeaderH/density), "block"));
            offsetList.addOffset(itemHeaderH/density);
        }        
    }

    @Override
    public void writeDivHeight(JSONArray array, float density, boolean isfake)
    {
        if (itemHeader != null && itemHeader.getVisibility() == View.VISIBLE)
        {
        	
        	int itemHeaderH = itemHeader.getMeasuredHeight();        	
        	if (MailSettings.debugLog)
        		Logger.log("ReadScreenCollapseMailItem", "mItemHeader measrueH: " + itemHeaderH);
			// Uses the same pixel height and density-scaled height as appendToHtml, so both
			// outputs describe the same block.
			array.put(MailThreadListView.createHeightJson("class", 
					"readItemHeader", itemHeaderH / density, itemHeaderH));
                 
        }
        
    }

    public void setPreventRecycleImmediately(boolean preventRecycleImmediately)
    {
        mPreventRecycleImmediately = preventRecycleImmediately;
    }
    
    public boolean isPreventRecycleImmediately()
    {
        return mPreventRecycleImmediately;
    }
    
}
