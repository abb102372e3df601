/*
 * Intercepts page loads in the OAuth sign-in WebView and passes each URL to the activity's
 * oauthHelper. A SUCCESS result starts GetTokenEmailAsyncTask and a FAILED result finishes the
 * activity; both consume the load by returning true. Any other result, or a null helper, falls
 * through to the default WebViewClient behaviour.
 */
package com.htc.android.mail.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.oauth.OAuthUtil;

class OAuthWebViewClient extends WebViewClient
{

    final OAuthAuthenticationActivity activity;

    OAuthWebViewClient(OAuthAuthenticationActivity activity1)
    {
        activity = activity1;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean result = true;
        if(activity.oauthHelper != null)
        {
            OAuthUtil.OAuthResult oAuthResult = activity.oauthHelper.handleRedirect(url);
            if(DebugFlags.debugLog)
                Logger.log("OAuthAuthenticationActivity", "GetAuthCodeStatus: " + oAuthResult);
            switch(oAuthResult)
            {
                case SUCCESS: 
                    (new OAuthAuthenticationActivity.GetTokenEmailAsyncTask(activity, activity.oauthHelper)).execute(new Void[0]);
                    return result;

                case FAILED: 
                    activity.finish();
                    return result;

                default:
                    break;
            }
        }
        // Other results end up here, letting the base WebViewClient decide whether the WebView
        // loads the URL itself.
        result = super.shouldOverrideUrlLoading(view, url);
        return result;
    }
}
