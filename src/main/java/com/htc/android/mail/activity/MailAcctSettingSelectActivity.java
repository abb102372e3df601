/*
 * Opens the settings screen for the mail accounts that match an Android account passed in the
 * intent. Each time it resumes, it checks the account's type against the supported types, then
 * filters the account pool by type and protocol. If no account matches, it finishes; if one
 * matches, it opens that account's settings directly and finishes. If several match, it lists them
 * for the user, and a separate listener built with this activity handles the choice. onNewIntent
 * stores the new intent so that the next onResume works from it.
 */
package com.htc.android.mail.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListView;

import java.util.ArrayList;

public class MailAcctSettingSelectActivity extends MailActivity {
  private final String tag = "MailAcctSettingSelectActivity";
  
  private HtcListView accountList;
  private AccountAdapter adapter;
  /**
   * Refilled on every resume and set to null in onDestroy; the adapter keeps its own copy of the
   * items.
   */
  ArrayList<Account> accountInfo = new ArrayList<Account>();
  /**
   * Holds this activity and serves as the context for the account pool and the adapter.
   */
  private Context context2;
  private MailActionBarExt actionBar;

   private MailOverLapLayout overlapLayout;
   
  public MailAcctSettingSelectActivity(){
    super();
  }
    @Override    
    public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      context2 = this;
      // Must come before setContentView, because window features cannot be requested once content
      // is set.
      requestWindowFeature(Window.FEATURE_ACTION_BAR);
      
      setContentView(R.layout.main_select_account_activity);
      setupActionBar();
      overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
      overlapLayout.setInsetActionBar(true);
      overlapLayout.setFitsSystemWindows(true);


      accountList = (HtcListView) findViewById(R.id.accountlist);
      accountList.setTextFilterEnabled(false);
      accountList.setFastScrollEnabled(true);
      accountList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
      accountList.setOnItemClickListener(itemClickListener);
    }
    
    @Override
    public void onResume() {
        super.onResume();
      
        // Any exception is only printed, and the activity stays on screen with whatever it had
        // already shown.
        try{
          Intent intent = getIntent();
          
          if (intent == null) {
            if (DebugFlags.debugLog) {
              Logger.warn(tag, "incorrect parameter: intent is null.");
            }
            finish();
            return;
          }
          android.accounts.Account account = (android.accounts.Account) intent.getParcelableExtra("account");
          if (account == null || account.type == null) {
            if (DebugFlags.debugLog) {
              Logger.warn(tag, "incorrect parameter: account or account type is null.");
            }
            finish();
            return;
          }
          // All type comparisons below ignore case.
          String acctype = account.type;
          // only the supported mail account types are handled here
          if(!"com.htc.android.mail".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.eas".equalsIgnoreCase(acctype)
              && !"com.htc.android.windowslive".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.huxservice.yahoo".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.huxservice.aol".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.huxservice.msn".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.huxservice.google".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.yahoo".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.hotmail".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.aol".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.womail".equalsIgnoreCase(acctype)
              && !"com.htc.android.mail.verizon_net".equalsIgnoreCase(acctype)){
            if (DebugFlags.debugLog) {
              Logger.warn(tag,  "Unknown account type.");
            }
            finish();
            return;
          }//if accType
          
          Account[] accounts = AccountPool.AccountPoolInstance.getPool(context2).getAccounts(context2);
          // Cleared first so a repeated resume does not list accounts twice.
          accountInfo.clear();

          for (Account acct : accounts) {
            final int prot = acct.getProtocol();
            final String accType = acct.getAccountType();
            // Protocol codes 4, 10 and 6 split the types. For example, with the type
            // com.htc.android.mail.eas, an account with protocol 4 is kept and one with protocol 2
            // is dropped. With com.htc.android.mail.yahoo, a protocol 4 account is dropped. With
            // com.htc.android.mail.womail, which neither group names, an account with any protocol
            // is kept.
            if(acctype.equalsIgnoreCase(accType)){
              // mail-type accounts exclude protocols 4, 10 and 6; EAS-type accounts require them
              if("com.htc.android.mail".equalsIgnoreCase(accType)
                  ||"com.htc.android.mail.yahoo".equalsIgnoreCase(accType)
                  ||"com.htc.android.mail.hotmail".equalsIgnoreCase(accType)
                  ||"com.htc.android.mail.aol".equalsIgnoreCase(accType)
                  || "com.htc.android.mail.verizon_net".equalsIgnoreCase(accType)){
                if(prot != 4 && prot != 10 && prot != 6){
                    accountInfo.add(acct);
                }
              }else if("com.htc.android.mail.eas".equalsIgnoreCase(accType)
                    || "com.htc.android.windowslive".equalsIgnoreCase(accType)
                    || "com.htc.android.mail.huxservice.yahoo".equalsIgnoreCase(accType)
                    || "com.htc.android.mail.huxservice.aol".equalsIgnoreCase(accType)
                    || "com.htc.android.mail.huxservice.msn".equalsIgnoreCase(accType)
                    || "com.htc.android.mail.huxservice.google".equalsIgnoreCase(accType)){
                if(prot == 4 || prot == 10 || prot == 6){
                  accountInfo.add(acct);
                }
              }else{
                accountInfo.add(acct);
              }
            }//acctype is equal to accType
          }//for loop
          if (accountInfo.size() == 0) {
            if (DebugFlags.debugLog) {
              Logger.warn(tag, "size of mAccountInfo is 0");
            }
            finish();
            return;
          }
          
          if (accountInfo.size() == 1) {
            long id = accountInfo.get(0).getAccountId();
            Uri uri = Uri.parse("content://mail/accounts/" + id);

            if (accountInfo.get(0).getProtocol() == 4) {
              openEasSetting(uri);
            } else {
              openMailSetting(id);
            }
            if (DebugFlags.debugLog) {
              Logger.info(tag, "start setting page, uri=" + uri);
            }
            // Finishing here means Back from the settings screen does not return to an empty
            // chooser.
            finish();
            return;
          }

          // Assign adapter to ListView
          adapter = new AccountAdapter(R.layout.common_account_item);
          adapter.addAll(accountInfo);
          accountList.setAdapter(adapter);
        }catch (Exception e){
          e.printStackTrace();    
        }
    }//onResume

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (overlapLayout != null) {
        overlapLayout.refreshLayout();
      }
    }    

    @Override 
    public void onNewIntent(Intent intent) {
        // onResume follows onNewIntent, so it reads the extras of the newest intent.
        setIntent(intent);
    }
    
    @Override 
    public void onDestroy() {
      // Empties and drops the account list before the base class tears down.
      clearAccountInfo();
      super.onDestroy();
      if (DebugFlags.debugLog) {
        Logger.info(tag, "- onDestroy");
      }
    }

    
    private void setupActionBar()
    {
      try
      {
        // Any failure while setting up the action bar is only printed, and the activity carries on
        // without it.
        actionBar = new MailActionBarExt(this, getActionBar());
        actionBar.configureActionBar();
        actionBar.setPrimaryText(R.string.option_title);
      } catch(Exception e) {
          e.printStackTrace();    
      }  
    }
    
    
    /**
     * Shows each account's description on the first line and its email address on the second,
     * reusing row views through a holder stored in the view's tag.
     */
    private class AccountAdapter extends ArrayAdapter<Account>{
        private final LayoutInflater inflater;
        private int itemLayout;
        
        public AccountAdapter(int layoutResourceId) {
            super(context2, layoutResourceId);
            itemLayout = layoutResourceId;
            inflater = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            try{
                if (position >= getCount()) {
                    return getView(position, convertView, parent);
                }

                Account account = getItem(position);
                if (account == null) {
                    return getView(position, convertView, parent);
                }
                
                // A new row is inflated only when no recycled view is offered; a recycled row
                // brings back its holder from the tag.
                if (convertView == null) {
                    view = inflater.inflate(itemLayout, parent, false);
                    holder = new ViewHolder();
                    holder.accountText = (HtcListItem2LineText) view.findViewById(R.id.account);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder)view.getTag();
                }

                // The color comes from DeviceUtils.colorMap, indexed by signature mode and then
                // conversation mode; rows whose conversation mode is negative skip the color step.
                if(account.getConversationMode()>-1 && holder.accountText!=null){
                	holder.accountText.getPrimaryTextView().setTextColor(EasCommon.getAccountColor(DeviceUtils.colorMap[account.getSignatureMode()][account.getConversationMode()]));
                }
                
                if(holder.accountText!=null){
                  holder.accountText.setPrimaryText(account.getDescription());
                  // An empty address hides the second line; otherwise it is set visible again,
                  // since a recycled row may have been hidden for an earlier account.
                  if( account.getEmailAddress().length() == 0 ){
                    holder.accountText.setSecondaryTextVisibility(View.GONE);
                  }
                  else{
                    holder.accountText.setSecondaryText(account.getEmailAddress());
                    holder.accountText.setSecondaryTextVisibility(View.VISIBLE);
                  }
              }
                return view;
            }catch (Exception e){
            e.printStackTrace();
            return null;
          }
        }
            
        private class ViewHolder {
            HtcListItem2LineText accountText;
        }
    }    

    /**
     * After this the list is null, so later code must not use accountInfo.
     */
    private void clearAccountInfo()
    {
      if(accountInfo != null){
      accountInfo.clear();
      }
      accountInfo = null;      
    }

    /**
     * The EAS settings screen receives the account as a content URI in the intent data, while
     * openMailSetting passes the numeric id as the "accountId" extra.
     */
    public void openEasSetting(Uri uri){
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setClassName("com.htc.android.mail", "com.htc.android.mail.easclient.EASSetting");
      intent.setData(uri);
      startActivity(intent);
    }    
    
    public void openMailSetting(long accountId){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.setting.MailPreferenceActivity");
        intent.putExtra("accountId", accountId);
        startActivity(intent);
    }

    private AdapterView.OnItemClickListener itemClickListener = new MailAcctSettingItemClickListener(this);

}//main
