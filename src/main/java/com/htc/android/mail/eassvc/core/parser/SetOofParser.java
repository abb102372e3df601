/*
 * Parses the settings response to an out-of-office set request into a StatusSvrData, and convert
 * wraps that data in a SetOOFConverter. onStartTag raises a flag when an Oof tag appears.
 * onTagValue stores a Status value only after that flag is set. Any Status other than 1 stops
 * parsing with an exception.
 */
package com.htc.android.mail.eassvc.core.parser;

import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.core.parser.serverdata.StatusSvrData;
import com.htc.android.mail.eassvc.core.parser.a.SetOOFConverter;
import com.htc.android.mail.eassvc.util.EasLog;

import java.io.InputStream;

public class SetOofParser<CallerResult> extends BaseParser<CallerResult> {
	
	/**
	 * Stays false until an Oof tag below the root is seen, so a Status that comes before it is
	 * checked but never stored.
	 */
	private boolean oof = false;


	public SetOofParser(ExchangeSyncSources sources, InputStream syncStream) {
		super(sources, syncStream);
	}
	
	
	@Override
	protected void initResult()
	{
		svrData = new StatusSvrData();
	}
	
	
	@Override
	protected void convert()
	{
		converter = new SetOOFConverter<CallerResult>( svrData );
	}
	
	
	@Override
	protected void getResult()
	{
		// Adds ContactSyncTags.settingsTags to xmlParser under key 18.
		xmlParser.addTagMap(18, ContactSyncTags.settingsTags);
	}

	
	@Override
	protected void onStartTag(String curTag)
	{
		if(xmlParser.getDepth() > 0){
			
			if(curTag == null){
				EasLog.e(logTag, "handleStartTag: curTagName is empty when parser start tag.");
			}
			else if(curTag.equals("Oof")){
				oof = true;
			}
		}
	}
	
	
	@Override
	protected void onEndTag(String curTag)
	{		
	}
	
	
	@Override
	protected void onTagValue(String tag, String value) throws Exception
	{
		StatusSvrData	statusData = (StatusSvrData) svrData;
		
		if(tag == null || value == null){
			EasLog.e(logTag, "handleValueTag: curTagName or tagValue is empty when parser text tag.");
		}
		else{
			if(tag.equals("Status")){
				int status = Integer.parseInt(value);
				if(oof){
					statusData.status = status;
				}
				// 1 means the server accepted the OOF setting
				if(status != 1){
					String error = "Error. setOof response status: " + value + ", " + Boolean.toString(oof);
					throw new Exception(error);
				}
			}
		}
	}
	
}
