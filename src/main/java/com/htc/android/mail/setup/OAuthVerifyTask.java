/*
 * Runnable that refreshes the OAuth access token of the activity's account and does nothing when
 * the account is null. An AuthorizationException starts a new OAuth sign-in for the account's
 * email with the provider "Gmail" and request code 3009. Any other exception is printed and
 * dropped, and the finish message is logged only on success.
 */
package com.htc.android.mail.setup;

import com.htc.android.mail.Logger;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.oauth.OAuthUtil;

class OAuthVerifyTask implements Runnable {
    final EcEditAccountIncoming activity;

    OAuthVerifyTask(EcEditAccountIncoming activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity.account != null) {
            try {
                OAuthUtil.refreshAccessToken(activity, activity.account, true);
            } catch (AuthorizationException e) {
                EcAccountUtil.startOAuthAuthentication(
                        activity, activity.account.getEmailAddress(),
                        "Gmail",
                        3009);
                e.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            Logger.debug("EcEditAccountIncoming", "finish VerifyOAuth2AccessTokenThread>");
        }
    }
}
