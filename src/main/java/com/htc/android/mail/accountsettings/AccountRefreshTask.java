/*
 * Starts a calendar sync for the fragment's account through its service; any failure, including a
 * null service, is printed and swallowed.
 */
package com.htc.android.mail.accountsettings;

class AccountRefreshTask implements Runnable
{
    final EasSettingFragment fragment;

    AccountRefreshTask(EasSettingFragment eassettingfragment)
    {
        fragment = eassettingfragment;
    }

    @Override
    public void run()
    {
        try
        {
                fragment.service.syncCalendar(fragment.accountId);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
