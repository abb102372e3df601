/*
 * Row view for a provider list. The constructor inflates the row layout; bindProvider then sets
 * the title and, when the layout has an icon view, an icon. That icon comes from a customization
 * drawable, a customization image file or the provider's resource id. Finally the provider is
 * stored as the view's tag.
 */
package com.htc.android.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;
import com.htc.lib1.popup.widget.HtcListItemSingleText;

public class ProviderListItem extends HtcListItem {

	private Context context;
	private HtcListItemSingleText titleText = null;
	private HtcListItemColorIcon iconView = null;
	private boolean hasIcon = false;
	private static final String[] iconSuffixes = { ".png", ".jpg" };
	
	public ProviderListItem(Context context2) {
		super(context2);
		initViews(context2);
	}

	/**
	 * Inflates into this view; hasIcon records whether the layout holds the icon view, and
	 * bindProvider skips all icon work when it does not.
	 */
	private void initViews(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.common_provider_list_item, this, true);
		this.titleText = (HtcListItemSingleText)this.findViewById(R.id.provider_list_text);
		this.iconView = (HtcListItemColorIcon)this.findViewById(R.id.provider_list_icon);
		if(iconView != null){
			hasIcon = true;
		}
	}

	/**
	 * Overwrites provider.label in place for three fixed type strings. For any other type, an
	 * empty label falls back to the type string and a non-empty label is kept.
	 */
	public final void bindProvider(Context context, ProviderData provider){
		if ("139".equals(provider.type)) {
            provider.label = context.getString(R.string.china_139_mail);
        } else if ("Other".equals(provider.type)) {
        	provider.label = context.getString(R.string.otherAccountDesc) + " (POP3/IMAP)";
        }else if("Microsoft Exchange ActiveSync".equals(provider.type)) {
        	provider.label = context.getString(R.string.eas_account_desc_for_mail_app);
        	provider.iconResId = getResources().getIdentifier("icon_launcher_mail", "drawable", "com.htc.android.mail");
        }else if(TextUtils.isEmpty(provider.label)){
        	provider.label = provider.type; 
        }
		
        titleText.setText(provider.label);
        
        if(hasIcon){
    		String res = SharedPreferencesUtil.getStringValue(context, "providerIconPath", provider.type, "icon_launcher_mail");
            if(DebugFlags.isDeviceFlagOne()){
        		// An id of 0 means no drawable matched the name, and the built-in mail launcher
        		// icon is used instead.
        		int id = CustomizationProvider.getDrawableResId(context, res);
        		if(id != 0){
        			iconView.setColorIconImageResource(id);
        		}else{
        			iconView.setColorIconImageResource(R.drawable.icon_launcher_mail);
        		}
        	}else{
        		//get file
        		Bitmap bitmap = null;
        		// For a name "x", the loop tries x.png and then x.jpg, keeping the first file that
        		// decodes.
        		for(String suffix : iconSuffixes){
            		bitmap = BitmapFactory.decodeFile("/system/customize/resource/" + res + suffix);
            		if(bitmap != null){
            			break;
            		}
        		}
            	
        		if(bitmap != null){
        			iconView.setColorIconImageBitmap(bitmap);
        		}else{
        			// With no decodable file, the provider's iconResId is used; it stays 0 unless
        			// the caller or the type branch above set it.
        			iconView.setColorIconImageResource(provider.iconResId);
        		}
        	}
        }
        this.setTag(provider);
	}
	
	public static class ProviderData
	{
		public String type;
		public String label;
		public String domain;
		public int colorIndex = 0;
		public int iconResId = 0;
		public long updateTime = 0L;
	}
}
