/*
 * Drives a four-step mail account wizard on an Activity: address and password, incoming server,
 * outgoing SMTP server, then name and description. CreateAccountUI must run first, with
 * mInEditMode already set, because it binds every view and listener the other methods use. Text
 * watchers enable the right button for each step, and updateScreen shows only the panel for
 * curNewAccountStep. Server checks run on worker threads through a RequestController; errors come
 * back as dialogs posted to mHandler, and some of them park the worker on mSuspendLock until
 * ErrorListener answers. Passed checks set VerifyAccount bits and snapshots, and gatherValues or
 * gatherSmartValues build the row to store.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.InvalidMailAddressException;
import com.htc.android.mail.exception.NoSupportAPOPException;
import com.htc.android.mail.exception.NoSupportAuthException;
import com.htc.android.mail.exception.NoTLSSupportException;
import com.htc.android.mail.exception.SmtpException;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcSpinner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

public class MailAccountUI {
    private static final String TAG = "MailAccountUI";
    private static final boolean DEBUG = Mail.MAIL_DEBUG;

    public static final int SAME_ACCOUNT_WARNING = 1;
    /**
     * Bit flags held in VerifyAccount: 0x01 means the incoming server passed its check and 0x02
     * means the outgoing one did; VERIFY_ALL_OK, which is 3, means both passed.
     */
    public static final int VERIFY_INCOME_SERVER_OK = 0x01;
    public static final int VERIFY_OUTGOING_SERVER_OK = 0x02;
    public static final int VERIFY_ALL_OK = VERIFY_INCOME_SERVER_OK | VERIFY_OUTGOING_SERVER_OK;

    /**
     * Dialog ids passed to Activity.showDialog; AUTH_PROGRESS (0) is the progress dialog that the
     * checks show and that DismissAuthDialog dismisses.
     */
    public static final int AUTH_PROGRESS = 0;
    public static final int AUTH_FAIL = 2;
    public static final int NONE_AUTH = 3;
    public static final int EMAIL_DOMAIN_ERROR = 4;

    public static final int VERIFY_INCOMING = 5;
    public static final int VERIFY_OUTGOING = 6;
    public static final int SMART_LOGIN_FAIL = 7;
    public static final int SMART_LOGIN_IO_FAIL = 8;

    public static final int CHANGE_MAIL_ADDRESS = 9;
    public static final int CHANGE_USERNAME = 10;
    public static final int CHANGE_SERVER = 11;
    public static final int CHANGE_PROTOCOL = 12;

    public static final int DELETING_ACCOUNT = 13;
    public static final int DOWNLOAD_MAIL = 14;
    public static final int SAME_MAIL_ADDRESS = 15;
    public static final int NO_NETWORK_ACCESS = 16;
    public static final int INVALID_PASSWORD = 17;
    public static final int INVALID_PORT_NUMBER = 18;
    /**
     * Token for the asynchronous address query started in CreateAccountUI;
     * QueryHandler.onQueryComplete does not look at the token.
     */
    public static final int Token_Query_Account = 18;

    public static final int GO_NETWORK_SETTING = 50;

    /**
     * Content URI of the shared account list. QueryHandler reads it to fill the address
     * autocomplete, and updateEmailAddrToPublicAccount writes to it.
     */
    static final Uri AccountProviderUri = Uri.parse("content://com.htc.accounts/accounts");
    /**
     * Labels of the protocol spinner. insertMailboxs and the port listeners treat selected
     * positions 0 and 1 as POP-style and position 2 as IMAP.
     */
    private static final String[] sProtocols = { "POP", "APOP", "IMAP" };
    /**
     * Labels of both security spinners, by position 0 none, 1 SSL and 2 TLS; CreateAccountUI
     * replaces entry 0 with the localized none text before the adapters are built.
     */
    private static String[] sSecurityTypes = { "", "SSL", "TLS" };

    /**
     * Wizard step numbers held in curNewAccountStep; steps 1 to 4 select panels screen1 to
     * screen4, and resetPresentScreenHeight indexes its array with the step minus one.
     */
    public static final int MailAccountAuth = 0;
    public static final int NEW_ACCOUNT_STEP_1 = MailAccountAuth + 1;
    public static final int NEW_ACCOUNT_STEP_2 = MailAccountAuth + 2;
    public static final int NEW_ACCOUNT_STEP_3 = MailAccountAuth + 3;
    public static final int NEW_ACCOUNT_STEP_4 = MailAccountAuth + 4;


    /**
     * Default incoming ports indexed by protocol position: positions 0 and 1 share the POP value
     * and 2 uses the IMAP value. The SSL table is used when the incoming security position is 1.
     */
    private static final String[] sDefaultPorts = { String.valueOf(110), String.valueOf(110),
            String.valueOf(143) };
    private static final String[] sDefaultSSLPorts = { String.valueOf(995), String.valueOf(995),
            String.valueOf(993) };
    /**
     * Default outgoing ports indexed by outgoing security position. The array is not final because
     * setScreen2 overwrites the entry for a provider's security type and initialDefaultOutPorts
     * restores the standard values.
     */
    private static String[] sDefaultOutPorts = { String.valueOf(25), String.valueOf(465),
            String.valueOf(25) };

    /**
     * Standard ports that the security listeners write into the port fields; SMTP_PORT_MAC
     * replaces the position 0 outgoing default when providerStr equals one specific provider name.
     */
    public static final int POP_PORT = 110;
    public static final int POP_SSL_PORT = 995;
    public static final int IMAP_PORT = 143;
    public static final int IMAP_SSL_PORT = 993;
    public static final int SMTP_PORT = 25;
    public static final int SMTP_SSL_PORT = 465;
    public static final int SMTP_PORT_MAC = 587;

    /**
     * Restores sDefaultOutPorts to 25, 465 and 25 for positions 0 to 2, undoing a provider port
     * stored by an earlier setScreen2. The array is static, so such an overwrite would otherwise
     * last across wizard runs and instances.
     */
    private void initialDefaultOutPorts() {
        sDefaultOutPorts[0] = String.valueOf(SMTP_PORT);
        sDefaultOutPorts[1] = String.valueOf(SMTP_SSL_PORT);
        sDefaultOutPorts[2] = String.valueOf(SMTP_PORT);
    }

    /**
     * Binds every view and listener the other methods use, and returns false only when act is
     * null. mInEditMode is read here: it decides whether the domain-append listener is added,
     * whether the show-password row and main password field are hidden, and whether the right
     * button starts disabled. The saved-address query runs asynchronously and fills the
     * autocomplete when QueryHandler receives its cursor.
     */
    public boolean CreateAccountUI(Activity act) {
        TextWatcher watcherScreen1, watcherScreen2, watcherScreen3, watcherScreen4;

        if (act == null) {
            return false;
        }

        mActivity = act;

        mServerLabel = (TextView) mActivity.findViewById(R.id.server_label);
        mServer = (EditText) mActivity.findViewById(R.id.server);
        mServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mName = (EditText) mActivity.findViewById(R.id.name);
        mName.setInputType(10513);


        // Watcher for the step 1 password field. It only asks setTypeface for a font change
        // between empty and non-empty text and never touches the buttons.
        watcherScreen1 = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() == 0) {
                    setTypeface(mPassword, Typeface.SANS_SERIF);
                } else {
                    setTypeface(mPassword, Typeface.MONOSPACE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        };

        // Only the _account column is requested; onQueryComplete reads column 0 of each row as an
        // address string.
        String[] projection = new String[] {
            "_account"
        };
        mQueryHandler = new QueryHandler(mActivity.getContentResolver());
        mQueryHandler.startQuery(Token_Query_Account, cookie, AccountProviderUri, projection, null,
                null, null);

        mEmailAddress = (AutoCompleteTextView) mActivity.findViewById(R.id.emailaddress);
        mEmailAddress.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // In edit mode the address is not completed when the field loses focus; checkScreen1 still
        // completes it through handleAppendDomain when the user moves on.
        if (!mInEditMode) {
            mEmailAddress.setOnFocusChangeListener(appendDomainEvent);
        }

        mInEmailAddress = (AutoCompleteTextView) mActivity.findViewById(R.id.in_emailaddr);
        mInEmailAddress.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // addressEvent moves the cursor to the start of the step 2 address whenever that field
        // gains focus.
        mInEmailAddress.setOnFocusChangeListener(addressEvent);

        if (mInEditMode) {
            LinearLayout showPwdLayout = (LinearLayout) mActivity
                    .findViewById(R.id.show_pwd_layout);
            showPwdLayout.setVisibility(View.GONE);
        }

        mDesc = (EditText) mActivity.findViewById(R.id.desc);
        mDesc.setInputType(18705);

        mInUsername = (EditText) mActivity.findViewById(R.id.in_username);
        // When the incoming user name gains focus while empty, usernameEvent fills it with the
        // part of the step 1 address before '@'.
        mInUsername.setOnFocusChangeListener(usernameEvent);
        mOutUsernameLabel = (TextView) mActivity.findViewById(R.id.out_username_label);
        mOutUsername = (EditText) mActivity.findViewById(R.id.out_username);
        mInUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mOutUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);


        mInPassword = (EditText) mActivity.findViewById(R.id.in_password);
        mInPassword.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mOutPasswordLabel = (TextView) mActivity.findViewById(R.id.out_password_label);
        mOutPassword = (EditText) mActivity.findViewById(R.id.out_password);
        mOutPassword.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mOutServer = (EditText) mActivity.findViewById(R.id.outbound_server);
        mOutServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);


        mProtocol = (HtcSpinner) mActivity.findViewById(R.id.protocol);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mActivity,
                android.R.layout.simple_spinner_item, sProtocols);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProtocol.setAdapter(adapter);
        mProtocol.setOnItemSelectedListener(protocolSelectListener);

        sSecurityTypes[0] = mActivity.getText(R.string.none_security).toString();
        mSecurityIn = (HtcSpinner) mActivity.findViewById(R.id.security_in);
        ArrayAdapter<CharSequence> insecurityAdapter = new ArrayAdapter<CharSequence>(mActivity,
                android.R.layout.simple_spinner_item, sSecurityTypes);
        insecurityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSecurityIn.setAdapter(insecurityAdapter);
        mSecurityIn.setOnItemSelectedListener(securityin);

        mPort = (EditText) mActivity.findViewById(R.id.port);
        mPort.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        mRequireLogin = (ToggleButton) mActivity.findViewById(R.id.require_login);
        // The toggle listener shows or hides the outgoing credentials and clears the outgoing
        // verified bit. The surrounding row forwards clicks, so tapping its label also flips the
        // toggle.
        mRequireLogin.setOnCheckedChangeListener(smtpRequireLoginListener);
        View requireLogin = mActivity.findViewById(R.id.require_login_layout);
        requireLogin.setOnClickListener(mRequireLoginListener);

        mShowPassword = (ToggleButton) mActivity.findViewById(R.id.show_pwd);
        mShowPassword.setOnCheckedChangeListener(showPwd);
        LinearLayout showPwdLayout = (LinearLayout) mActivity.findViewById(R.id.show_pwd_layout);
        showPwdLayout.setOnClickListener(mOnCheckBoxTextClickListener);

        mSecurityOut = (HtcSpinner) mActivity.findViewById(R.id.security_out);
        ArrayAdapter<CharSequence> outsecurityAdapter = new ArrayAdapter<CharSequence>(mActivity,
                android.R.layout.simple_spinner_item, sSecurityTypes);
        outsecurityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSecurityOut.setAdapter(outsecurityAdapter);
        mSecurityOut.setOnItemSelectedListener(securityout);

        mOutPort = (EditText) mActivity.findViewById(R.id.outbound_port);
        mOutPort.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        mPassword = (EditText) mActivity.findViewById(R.id.password);
        setTypeface(mPassword, Typeface.SANS_SERIF);

        // Bottom bar buttons are looked up by raw resource ids. btnR is the button whose enabled
        // state the checkScreen methods manage.
        btnL = (Button) mActivity.findViewById(34406434);
        btnR = (Button) mActivity.findViewById(34406445);

        // A new account watches the step 1 password. In edit mode that field is hidden and the
        // right button starts disabled until a step watcher enables it.
        if (!mInEditMode) {
            mPassword.addTextChangedListener(watcherScreen1);
        } else {
            mPassword.setVisibility(View.GONE);
            this.setBtnEnable(btnR, false);
        }

        // The current show-password state is applied once here because showPwd only reacts to
        // later toggles.
        if (mShowPassword.isChecked()) {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        // Step 4 watcher: every change to the display name or description runs checkScreen4 again.
        watcherScreen4 = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                checkScreen4();
            }
        };

        mName.addTextChangedListener(watcherScreen4);
        mDesc.addTextChangedListener(watcherScreen4);

        // Step 2 watcher on server, password, user name and port. The step 2 address field is not
        // watched, so it does not affect the right button.
        watcherScreen2 = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                checkScreen2();
            }
        };

        mServer.addTextChangedListener(watcherScreen2);
        mInPassword.addTextChangedListener(watcherScreen2);
        mInUsername.addTextChangedListener(watcherScreen2);
        mPort.addTextChangedListener(watcherScreen2);

        // Step 3 watcher on the outgoing server, password, user name and port, feeding
        // checkScreen3.
        watcherScreen3 = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                checkScreen3();
            }
        };

        mOutServer.addTextChangedListener(watcherScreen3);
        mOutPassword.addTextChangedListener(watcherScreen3);
        mOutUsername.addTextChangedListener(watcherScreen3);
        mOutPort.addTextChangedListener(watcherScreen3);

        mDefaultChkbox = (ToggleButton) mActivity.findViewById(R.id.default_account);
        mDefaultChkboxText = (TextView) mActivity.findViewById(R.id.default_account_text);
        View defaultAccount = mActivity.findViewById(R.id.default_account_layout);
        defaultAccount.setOnClickListener(mDefaultAccountListener);

        // With no stored accounts the default-account row is hidden and its checkbox disabled.
        // gatherValues and gatherSmartValues treat a disabled checkbox as default, so the first
        // account created is stored with _defaultaccount 1.
        if (checkIfAccount() == false) {
            mDefaultChkbox.setEnabled(false);
            View defaultAccountLayout = mActivity.findViewById(R.id.default_account_layout);
            defaultAccountLayout.setVisibility(View.INVISIBLE);
            defaultAccountLayout.setOnClickListener(null);
        } else {
            ((ToggleButton) mActivity.findViewById(R.id.default_account)).setChecked(false);
            ((ToggleButton) mActivity.findViewById(R.id.default_account)).setEnabled(true);
        }

        return true;
    }

    /**
     * Enables or disables a button together with its focusability, so a disabled button also drops
     * out of focus navigation.
     */
    void setBtnEnable(Button btn, boolean set) {
        if (set) {
            btn.setEnabled(true);
            btn.setFocusable(true);
        } else {
            btn.setEnabled(false);
            btn.setFocusable(false);
        }
    }

    public boolean checkScreen1() {
        String addr = mEmailAddress.getText().toString().trim();
        addr = handleAppendDomain(mEmailAddress, addr);
        Pattern p = Pattern.compile("(.+)@(.+)");
        int index = addr.lastIndexOf('@');

        // exactly one '@' is required
        if (addr == null || index < 0 || index != addr.indexOf('@')) {
            mActivity.showDialog(INVALID_PASSWORD);
            return false;
        }

        if (!mInEditMode) {
            String pwd = mPassword.getText().toString();
            if (addr == null || pwd == null) {
                mActivity.showDialog(INVALID_PASSWORD);
                return false;
            }

            Matcher m = p.matcher(addr);
            if (!m.find() || pwd.length() < 1) {
                mActivity.showDialog(INVALID_PASSWORD);
                return false;
            }
            // Later fields are prefilled only while the wizard is still on step 1: the server gets
            // the domain, the display name the part before '@', and the incoming password the
            // typed password.
            if (curNewAccountStep == NEW_ACCOUNT_STEP_1) {
                addr = addr.trim();
                String domain = getAddrDomain(addr);
                mServer.setText(domain);

                String emailName = getAddrUsername(addr);
                if (null != emailName) {
                    this.mName.setText(emailName);
                }

                mInPassword.setText(pwd);
            }
        } else {
            Matcher m = p.matcher(addr);

            if (!m.find()) {
                mActivity.showDialog(INVALID_PASSWORD);
                return false;
            }

        }
        return true;
    }

    /**
     * Enables the right button on step 2 only when server, user name, password and port are all
     * non-empty. Server, password and port are trimmed but the user name is not, so a user name of
     * spaces counts as filled. The work runs on the UI thread, so the verification threads can
     * call this method.
     */
    public void checkScreen2() {
        if (curNewAccountStep == NEW_ACCOUNT_STEP_2) {
            mActivity.runOnUiThread(new Runnable () {
                public void run() {
                    String server = mServer.getText().toString().trim();
                    String user = mInUsername.getText().toString();
                    String pwd = mInPassword.getText().toString().trim();
                    String port = mPort.getText().toString().trim();
                    boolean valid = false;

                    if (server == null || server.length() <= 0 || user == null
                            || user.length() <= 0 || pwd == null || pwd.length() <= 0
                            || port == null || port.length() <= 0) {
                        valid = false;
                    } else {
                        valid = true;
                    }

                    if (valid) {
                        setBtnEnable(btnR, true);
                    } else {
                        setBtnEnable(btnR, false);
                    }
                }
            });
        }
    }

    /**
     * Uses the same all-fields-filled rule as checkScreen2 for the outgoing fields, but has no
     * step guard, so it sets btnR on whichever step is showing.
     */
    public void checkScreen3() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                String server = mOutServer.getText().toString().trim();
                String user = mOutUsername.getText().toString();
                String pwd = mOutPassword.getText().toString().trim();
                String port = mOutPort.getText().toString().trim();
                boolean valid = false;

                if (server == null || server.length() <= 0 || user == null || user.length() <= 0
                        || pwd == null || pwd.length() <= 0 || port == null || port.length() <= 0)
                    valid = false;
                else
                    valid = true;

                if (valid) {
                    setBtnEnable(btnR, true);
                } else {
                    setBtnEnable(btnR, false);
                }
            }
        });

    }

    /**
     * On step 4 the right button is enabled only when both the display name and the description
     * are non-empty. When the description is non-empty, a focus listener is installed that selects
     * all of its text on focus; each call replaces the previous listener.
     */
    public void checkScreen4() {
        if (curNewAccountStep == NEW_ACCOUNT_STEP_4) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {

                    boolean valid = false;

                    String strName = mName.getText().toString();
                    String strAccount = mDesc.getText().toString();
                    if ((strName == null || strAccount == null)) {
                        setBtnEnable(btnR, false);
                        return;
                    }
                    if (mDesc.length() > 0) {
                        mDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    public void onFocusChange(View view,
                                            boolean hasFocus) {
                                        if (hasFocus) {
                                            mDesc.selectAll();
                                        }
                                    }
                                });
                    }
                    if (strName.length() > 0 && strAccount.length() > 0) {

                        valid = true;
                    } else
                        valid = false;

                    if (valid)
                        setBtnEnable(btnR, true);
                    else
                        setBtnEnable(btnR, false);
                }
            });
        }
    }

    /**
     * Returns true when the incoming server must be checked again. That happens when no successful
     * checkAccountWithPop3 has recorded a snapshot, when any incoming field or spinner differs
     * from the snapshot, or when the incoming bit of VerifyAccount is clear. It returns false only
     * when nothing changed since a successful check.
     */
    public boolean ifVerifyScreen2() {
        if (screen2name == null || screen2pwd == null || screen2pop == null || screen2port == null
                || screen2protocol == -1 || screen2sslin == -1) {
            return true;
        }

        if (!screen2name.equals(mInUsername.getText().toString().trim())
                || !screen2pwd.equals(mInPassword.getText().toString())
                || !screen2pop.equals(mServer.getText().toString().trim())
                || !screen2port.equals(mPort.getText().toString().trim())
                || screen2protocol != mProtocol.getSelectedItemPosition()
                || screen2sslin != mSecurityIn.getSelectedItemPosition()) {
            return true;
        }

        // The & keeps only the incoming bit. With VerifyAccount 2 the result is 0, so the incoming
        // check is repeated.
        if ((VerifyAccount & VERIFY_INCOME_SERVER_OK) <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Outgoing counterpart of ifVerifyScreen2, compared against the snapshot written by
     * checkAccountWithSmtp and against the outgoing bit. The require-login toggle is not part of
     * the snapshot; its listener clears the outgoing bit instead.
     */
    public boolean ifVerifyScreen3() {
        if (screen3name == null || screen3pwd == null || screen3srv == null || screen3port == null
                || screen3sslout == -1) {
            return true;
        }

        if (!screen3name.equals(mOutUsername.getText().toString().trim())
                || !screen3pwd.equals(mOutPassword.getText().toString())
                || !screen3srv.equals(mOutServer.getText().toString().trim())
                || !screen3port.equals(mOutPort.getText().toString().trim())
                || screen3sslout != mSecurityOut.getSelectedItemPosition()) {
            return true;
        }

        if ((VerifyAccount & VERIFY_OUTGOING_SERVER_OK) <= 0) {
            return true;
        }

        return false;
    }

    private String getAddrDomain(String addr) {
        String domain = "";
        if (null == addr) {
            domain = "";
        } else if (null != addr && addr.length() > 0) {
            int index = addr.indexOf('@');
            if (index >= 0) {
                domain = addr.substring(index + 1);
            }
        }
        return domain;
    }

    private String getAddrUsername(String addr) {
        String username = "";

        if (addr != null && addr.length() > 0) {
            int index = addr.indexOf('@');
            if (index >= 0) {
                username = addr.substring(0, index);
            }
        }

        return username;
    }

    /**
     * Writes the same string resource into two title views that are looked up by raw ids.
     */
    void setTitleText(int i) {
        TextView tv = (TextView) mActivity.findViewById(34406749);
        tv.setText(i);

        tv = (TextView) mActivity.findViewById(34406748);
        tv.setText(i);
    }

    /**
     * Prepares step 2 from the step 1 input. After a stop at the invalid-address dialog it only
     * reveals the left button and copies the address into the step 2 address field. Otherwise, for
     * a new account, it looks up the lowercased domain in the provider settings table. A matching
     * row supplies servers, protocol, security types, ports, the SMTP login flag and providerStr;
     * without a row both servers default to the domain and providerStr becomes Other. User names
     * and passwords are then seeded from step 1.
     */
    public void setScreen2() {

        String pwd;

        // Resets the static outgoing defaults before a provider row may overwrite one of them
        // below.
        initialDefaultOutPorts();
        if (m_bInvalidMailAddr) {
            Button left = (Button) mActivity.findViewById(34406434);
            left.setVisibility(View.VISIBLE);

            mInEmailAddress.setText(mEmailAddress.getText().toString().trim());
        } else {
            if (mInEditMode)
                setTitleText(R.string.ec_editAccount_edit);
            else
                setTitleText(R.string.ec_new_account);

            String addr = mEmailAddress.getText().toString().trim();
            if (addr == null) {
                addr = "";
            }

            String domain = getAddrDomain(addr).toLowerCase().trim();

            // In SQLite, like compares ASCII letters case-insensitively. An empty domain skips the
            // query, so c stays null and the Other branch runs.
            String where = "_domain like ?";
            Cursor c = null;
            if (!mInEditMode) {
                if (domain != null && domain.length() > 0) {
                    c = mActivity.getContentResolver().query(MailProvider.sProviderSettingsURI,
                            null, where, new String[] {
                                domain
                            }, null);
                }

                // Only the first matching row is used when several rows share the domain.
                if (c != null && c.getCount() > 0) {
                    c.moveToNext();
                    providerStr = c.getString(c.getColumnIndexOrThrow("_provider"));
                    String servername = c.getString(c
                            .getColumnIndexOrThrow("_inserver"));
                    mServer.setText(servername);

                    String servername1 = c.getString(c
                            .getColumnIndexOrThrow("_outserver"));
                    mOutServer.setText(servername1);

                    mProtocol.setSelection(c.getInt(c
                            .getColumnIndexOrThrow("_inprotocol")));
                    // Each security listener is detached while its selection is set and attached
                    // again afterwards; both port fields are then written from the row below.
                    mSecurityIn.setOnItemSelectedListener(null);
                    mSecurityIn.setSelection(c.getInt(c.getColumnIndexOrThrow("_useSSLin")));
                    mSecurityIn.setOnItemSelectedListener(securityin);

                    mSecurityOut.setOnItemSelectedListener(null);
                    int securityType = c.getInt(c.getColumnIndexOrThrow("_useSSLout"));
                    mSecurityOut.setSelection(securityType);
                    mSecurityOut.setOnItemSelectedListener(securityout);

                    mPort.setText(String.valueOf(c.getInt(c
                            .getColumnIndexOrThrow("_inport"))));

                    String sOutPort = String.valueOf(c.getInt(c
                            .getColumnIndexOrThrow("_outport")));
                    mOutPort.setText(sOutPort);
                    // Stores the provider's outgoing port as the default for its security
                    // position. When the user later reselects that position, securityout restores
                    // this port instead of the standard one.
                    sDefaultOutPorts[securityType] = sOutPort;

                    // The row's SMTP login flag is kept for updateScreen, which checks the
                    // require-login toggle on step 3 when the flag equals 1.
                    this.screen3requirelogin = c.getInt(c
                            .getColumnIndexOrThrow("_smtpauth"));
                } else {
                    mServer.setText(getAddrDomain(addr));
                    mOutServer.setText(getAddrDomain(addr));
                    providerStr = "Other";
                }

                if (c != null) {
                    c.close();
                }

                // Both user names start as the full typed address.
                if (providerStr.equals("AOL") || providerStr.equals("Mac")
                        || providerStr.equals("Hotmail")) {
                    mInUsername.setText(addr);
                    mOutUsername.setText(addr);
                } else {
                    mInUsername.setText(addr);
                    mOutUsername.setText(addr);
                }

            }

            // The step 1 password is copied to both server passwords only for a new account; an
            // edited account keeps the passwords already in the fields.
            EditText pwdText = (EditText) mActivity.findViewById(R.id.password);
            pwd = pwdText.getText().toString();
            if (pwd != null) {
                if (!mInEditMode) {
                    mInPassword.setText(pwd);
                    mOutPassword.setText(pwd);
                }
            }

            mInEmailAddress.setText(addr);
        }

    }

    /**
     * Runs on the UI thread after a successful incoming check. It copies the step 2 address back
     * into the step 1 field and fills an empty description with that address.
     */
    public void setScreen3() {
        mActivity.runOnUiThread(new Runnable() {

            public void run() {
                setTitleText(R.string.ec_outgoing_server_setting);

                mEmailAddress.setText(mInEmailAddress.getText().toString().trim());

                String strDesc = mDesc.getText().toString();

                if ((strDesc == null || strDesc.length() <= 0)) {
                    setDesc(mInEmailAddress.getText().toString().trim());
                }

                String strOutServer = mOutServer.getText().toString().trim();
                if (strOutServer == null)
                    mOutServer.setText(strOutServer);
            }
        });
    }

    /**
     * Returns the panel for curNewAccountStep, or null for any other value;
     * resetPresentScreenHeight relies on getting a non-null panel.
     */
    public ViewGroup getPresentScreen() {
        View view = null;
        switch (curNewAccountStep) {
            case NEW_ACCOUNT_STEP_1:
                view = mActivity.findViewById(R.id.screen1);
                break;
            case NEW_ACCOUNT_STEP_2:
                view = mActivity.findViewById(R.id.screen2);
                break;
            case NEW_ACCOUNT_STEP_3:
                view = mActivity.findViewById(R.id.screen3);
                break;
            case NEW_ACCOUNT_STEP_4:
                view = mActivity.findViewById(R.id.screen4);
                break;
            default:
        }
        return (ViewGroup) view;
    }

    /**
     * Shows only the panel of curNewAccountStep and sets the title and bottom button labels for
     * it, always on the UI thread. Step 1 records the current address and enables both buttons.
     * Step 3 copies the incoming credentials into the outgoing fields and sets the require-login
     * toggle from screen3requirelogin. Step 4 fills the description and name for a new account and
     * records mOriDesc. The panel height is then adjusted for the last known keyboard height.
     */
    public void updateScreen() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                ((LinearLayout) mActivity.findViewById(R.id.screen1)).setVisibility(View.GONE);
                ((LinearLayout) mActivity.findViewById(R.id.screen2)).setVisibility(View.GONE);
                ((LinearLayout) mActivity.findViewById(R.id.screen3)).setVisibility(View.GONE);
                ((LinearLayout) mActivity.findViewById(R.id.screen4)).setVisibility(View.GONE);

                ((Button) mActivity.findViewById(34406434)).setEllipsize(TextUtils.TruncateAt.MARQUEE);

                switch (curNewAccountStep) {
                    case NEW_ACCOUNT_STEP_1:
                        if (mInEditMode)
                            setTitleText(R.string.ec_editAccount_edit);
                        else
                            setTitleText(R.string.ec_new_account);

                        ((Button) mActivity
                                .findViewById(com.htc.R.id.button1_left_bottom_bar_item))
                                .setText(R.string.ec_manual_setup);

                        ((Button) mActivity
                                .findViewById(com.htc.R.id.button2_right_bottom_bar_item))
                                .setText(R.string.ec_next);
                        ((LinearLayout) mActivity.findViewById(R.id.screen1)).setVisibility(View.VISIBLE);

                        // checkSameEmailAddress compares against mOriEmailAddr in edit mode, so an
                        // unchanged address does not count the account's own stored row as a
                        // duplicate.
                        mOriEmailAddr = mEmailAddress.getText().toString().trim();
                        setBtnEnable(btnR, true);
                        setBtnEnable(btnL, true);
                        break;
                    case NEW_ACCOUNT_STEP_2:
                        setTitleText(R.string.incoming_setting);
                        ((Button) mActivity.findViewById(34406434)).setEllipsize(TextUtils.TruncateAt.END);
                        ((Button) mActivity
                                .findViewById(com.htc.R.id.button1_left_bottom_bar_item))
                                .setText(R.string.ec_prvious);
                        ((Button) mActivity
                                .findViewById(com.htc.R.id.button2_right_bottom_bar_item))
                                .setText(R.string.ec_next);

                        String addr = mInEmailAddress.getText().toString();
                        if (addr != null && addr.length() > 0) {
                            mInUsername.requestFocus();
                        } else {
                            mInEmailAddress.requestFocus();
                        }

                        ((LinearLayout) mActivity.findViewById(R.id.screen2)).setVisibility(View.VISIBLE);
                        break;
                    case NEW_ACCOUNT_STEP_3:
                        setTitleText(R.string.ec_outgoing_server_setting);
                        ((Button) mActivity
                                .findViewById(com.htc.R.id.button1_left_bottom_bar_item))
                                .setText(R.string.ec_prvious);

                        ((Button) mActivity
                                .findViewById(com.htc.R.id.button2_right_bottom_bar_item))
                                .setText(R.string.ec_next);

                        // Each time step 3 is shown, anything typed in the outgoing credentials is
                        // overwritten with the incoming ones.
                        mOutUsername.setText(mInUsername.getText().toString());
                        mOutPassword.setText(mInPassword.getText().toString());

                        mOutUsername.requestFocus();
                        ((LinearLayout) mActivity.findViewById(R.id.screen3)).setVisibility(View.VISIBLE);
                        // setChecked calls smtpRequireLoginListener only when the state actually
                        // changes, and that listener also clears the outgoing verified bit.
                        mRequireLogin.setChecked(screen3requirelogin == 1);
                        break;
                    case NEW_ACCOUNT_STEP_4:
                        if (mInEditMode)
                            setTitleText(R.string.ec_editAccount_edit);
                        else
                            setTitleText(R.string.ec_new_account);
                        ((Button) mActivity
                                .findViewById(com.htc.R.id.button1_left_bottom_bar_item))
                                .setText(R.string.ec_prvious);

                        if (DEBUG)
                            Logger.d("J", "mCallingActivity>" + mCallingActivity);
                        // When mCallingActivity equals 94 the right button reads next instead of
                        // done. The field is public and is not assigned in this class.
                        if (mCallingActivity != 94) {
                            ((Button) mActivity
                                    .findViewById(com.htc.R.id.button2_right_bottom_bar_item))
                                    .setText(R.string.ec_done);
                        } else {
                            ((Button) mActivity
                                    .findViewById(com.htc.R.id.button2_right_bottom_bar_item))
                                    .setText(R.string.ec_next);
                        }

                        ((Button) mActivity.findViewById(34406434)).setEllipsize(TextUtils.TruncateAt.END);

                        if (providerStr.length() <= 0) {
                            providerStr = "";
                        }

                        if (!mInEditMode) {
                            if (DEBUG)
                                Logger.d("J", "providerStr>" + providerStr);
                            // For a provider found in the settings table the description defaults
                            // to the provider name; for Other it defaults to the address. The
                            // display name defaults to the address in both cases.
                            if (providerStr.equals("Other")) {
                                mDesc.setText(mEmailAddress.getText().toString());
                            } else {
                                mDesc.setText(providerStr);
                            }
                            mName.setText(mEmailAddress.getText().toString());
                        }

                        mDesc.requestFocus();
                        // mOriDesc lets checkSameAccountName ignore the account's own row when the
                        // description is left unchanged in edit mode.
                        mOriDesc = mDesc.getText().toString();

                        ((LinearLayout) mActivity.findViewById(R.id.screen4)).setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                resetPresentScreenHeight(mOldSipHeight);
            }
        });
    }

    /**
     * Sets the description on the UI thread. The parameter shadows the providerStr field and is
     * only the text to show.
     */
    public void setDesc(final String providerStr) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                mDesc.setText(providerStr);
            }
        });
    }


    /**
     * Drops the pooled controller kept under id -1, the id that gatherAuthValues and verifySmart
     * give to accounts not yet stored.
     */
    public void cancelRequest() {
        RequestControllerPool pool = RequestControllerPool.getInstance();
        pool.removeRequestController(-1L);
    }

    public final void onNothingSelected(AdapterView parent) {
    }

    /**
     * Builds the Bundle for an Account to check against the servers, taken from the current step 2
     * and step 3 fields, with id -1 because no row exists yet. Integer.valueOf throws
     * NumberFormatException for an empty or non-numeric port; checkScreen2 and checkScreen3 keep
     * the right button disabled while a port is empty. The outgoing port text is not trimmed,
     * unlike the incoming one.
     */
    private Bundle gatherAuthValues() {
        Bundle item = new Bundle();

        item.putInt("_id", -1);
        item.putInt("_protocol", mProtocol.getSelectedItemPosition());
        item.putString("_inserver", mServer.getText().toString().trim());
        item.putInt("_inport",
                Integer.valueOf(mPort.getText().toString().trim()).intValue());
        item.putString("_outserver", mOutServer.getText().toString().trim());
        item.putInt("_outport",
                Integer.valueOf(mOutPort.getText().toString()).intValue());

        String addr = mEmailAddress.getText().toString().trim();
        String domain = getAddrDomain(addr);

        // internal domains are mapped onto the common mail domain
        if (domain.equals("tao.corp.example") || domain.equals("tpe.corp.example")) {
            // For these domains the address is rebuilt from the incoming user name rather than
            // from the typed local part.
            String idCorp = mInUsername.getText().toString().trim();
            addr = idCorp + "@corp.example";
            item.putString("_emailaddress", addr);
        } else {
            item.putString("_emailaddress", mEmailAddress.getText().toString().trim());
        }

        item.putString("_provider", providerStr);
        item.putLong("_providerid", mProviderId);

        // Passwords go into the Bundle as typed, whereas gatherValues passes them through
        // Account.encodePwd before storing.
        if (providerStr.equals("Other") || providerStr == null) {
            item.putString("_username", mInUsername.getText().toString().trim());
            item.putString("_password", mInPassword.getText().toString());
            item.putString("_outusername", mOutUsername.getText().toString().trim());
            item.putString("_outpassword", mOutPassword.getText().toString());

        } else {

            item.putString("_username", mInUsername.getText().toString().trim());
            item.putString("_password", mInPassword.getText().toString());
            item.putString("_outusername", mOutUsername.getText().toString().trim());
            item.putString("_outpassword", mOutPassword.getText().toString());
        }

        // Spinner positions are stored directly, so the stored security values follow the order of
        // sSecurityTypes.
        item.putInt("_useSSLin", mSecurityIn.getSelectedItemPosition());
        item.putInt("_useSSLout", mSecurityOut.getSelectedItemPosition());
        item.putInt("_smtpauth", mRequireLogin.isChecked() ? 1 : 0);

        return item;
    }

    /**
     * Returns true when another account, apart from those of the provider excluded in the
     * selection, already uses the typed address. In edit mode with the address unchanged, the
     * account's own row is in the result, so one row gives false and two give true. A null cursor
     * is treated as no duplicate.
     */
    public boolean checkSameEmailAddress() {
        ContentResolver cr = mActivity.getContentResolver();

        String addr = mEmailAddress.getText().toString();
        String selection = "_emailaddress like ? and _provider != 'Exchange'";


        Cursor c = cr.query(MailProvider.sAccountsURI, null, selection, new String[] {
            addr
        }, null);
        if (c == null) {
            return false;
        }

        int count = c.getCount();
        if (count > 0) {
            if (mInEditMode && mOriEmailAddr != null && mOriEmailAddr.equals(addr)) {
                if (count > 1) {
                    c.close();
                    return true;
                }
            } else if (count > 0) {
                c.close();
                return true;
            }
        }
        c.close();
        return false;
    }

    /**
     * Applies the duplicate rule of checkSameEmailAddress to the description, matching the _desc
     * column and comparing with mOriDesc. In edit mode with an unchanged description, a single
     * matching row is the account itself.
     */
    public boolean checkSameAccountName() {
        ContentResolver cr = mActivity.getContentResolver();

        String addr = mDesc.getText().toString();

        String selection = "_desc like ?";

        Cursor c = cr.query(MailProvider.sAccountsURI, null, selection, new String[] {
            addr
        }, null);
        if (c == null) {
            return false;
        }

        int count = c.getCount();
        if (count > 0) {
            if (mInEditMode && mOriDesc != null && mOriDesc.equals(addr)) {
                if (count > 1) {
                    c.close();
                    return true;
                }
            } else if (count > 0) {
                c.close();
                return true;
            }
        }
        c.close();
        return false;
    }

    /**
     * Builds the row for a manually configured account from all four steps. _defaultaccount is put
     * only when its value is 1, so an unchecked, enabled box leaves the key out. Ports are parsed
     * from the trimmed fields, passwords are encoded with Account.encodePwd, and
     * MailCommon.loadMailCommonSettings adds the remaining settings to the same ContentValues
     * before it is returned.
     */
    public ContentValues gatherValues() {
        ContentValues item = new ContentValues();
        // _flags is stored as 0 for every account built here.
        int flags = 0;

        if (mDefaultChkbox.isEnabled() == false) {
            item.put("_defaultaccount", 1);
        } else {
            if (mDefaultChkbox.isChecked()) {
                item.put("_defaultaccount", 1);
            }
        }
        item.put("_protocol", mProtocol.getSelectedItemPosition());
        if (DEBUG)
            Logger.d(TAG, "protocol is " + mProtocol.getSelectedItemPosition());
        item.put("_inserver", mServer.getText().toString().trim());
        if (DEBUG)
            Logger.d(TAG, mServer.getText().toString());
        item.put("_inport", Integer.valueOf(mPort.getText().toString().trim()));
        item.put("_outserver", mOutServer.getText().toString().trim());
        item.put("_outport", Integer.valueOf(mOutPort.getText().toString().trim()));
        item.put("_name", mName.getText().toString());
        item.put("_emailaddress", mEmailAddress.getText().toString().trim());
        item.put("_desc", mDesc.getText().toString());
        item.put("_provider", providerStr);
        item.put("_providerid", mProviderId);
        item.put("_flags", flags);

        item.put("_useSSLin", mSecurityIn.getSelectedItemPosition());
        item.put("_useSSLout", mSecurityOut.getSelectedItemPosition());
        item.put("_smtpauth", mRequireLogin.isChecked() ? 1 : 0);

        if (providerStr.equals("Other") || providerStr == null) {
            item.put("_username", mInUsername.getText().toString().trim());
            item.put("_password", Account.encodePwd(mInPassword.getText().toString()));
            item.put("_outusername", mOutUsername.getText().toString().trim());
            item.put("_outpassword",
                    Account.encodePwd(mOutPassword.getText().toString()));
        } else {

            item.put("_username", mInUsername.getText().toString().trim());
            item.put("_password", Account.encodePwd(mInPassword.getText().toString()));
            item.put("_outusername", mOutUsername.getText().toString().trim());
            item.put("_outpassword",
                    Account.encodePwd(mOutPassword.getText().toString()));
        }

        MailCommon.loadMailCommonSettings(item, mActivity);

        return item;
    }

    /**
     * Smart login: looks up the domain of the typed address in the provider settings table. With a
     * matching row it builds an Account that uses the full address for both user names and the
     * step 1 password for both servers, sets smartLogin and starts checkeAccountWithServer.
     * Without a row it clears smartLogin and moves to step 2 through setScreen2, checkScreen2 and
     * updateScreen, so the user sets up the servers by hand. The fallback touches views directly,
     * so the call belongs on the UI thread.
     */
    public void verifySmart(final WeakReference<Handler> weakHandler) {
        String selection, addr;

        ContentResolver cr = mActivity.getContentResolver();
        addr = mEmailAddress.getText().toString();
        String pwd = mPassword.getText().toString();
        String domain = getAddrDomain(addr).toLowerCase().trim();
        String name = getAddrUsername(addr);

        selection = "_domain like ?";

        Cursor c = cr.query(MailProvider.sProviderSettingsURI, null, selection, new String[] {
            domain
        }, null);
        // Only the first matching row is read, as in setScreen2.
        if (c != null && c.getCount() > 0) {
            int count = c.getCount();
            if (DEBUG)
                Logger.d(TAG, "domain count>" + count);

            c.moveToNext();

            // These locals shadow fields of the same name. Of the row's values, only providerStr
            // and mProtocolValue are written back to fields, the latter for insertMailboxs.
            int mProviderId = c.getInt(c.getColumnIndexOrThrow("_id"));
            String mProvider = c.getString(c.getColumnIndexOrThrow("_provider"));
            providerStr = mProvider;
            String mInServer = c.getString(c.getColumnIndexOrThrow("_inserver"));
            int mInport = c.getInt(c.getColumnIndexOrThrow("_inport"));
            String mOutServer = c.getString(c.getColumnIndexOrThrow("_outserver"));
            int mOutport = c.getInt(c.getColumnIndexOrThrow("_outport"));
            int mInprotocol = c.getInt(c.getColumnIndexOrThrow("_inprotocol"));
            mProtocolValue = mInprotocol;
            int mUseSSLin = c.getInt(c.getColumnIndexOrThrow("_useSSLin"));
            int mUseSSLout = c.getInt(c.getColumnIndexOrThrow("_useSSLout"));
            int mSMTPauth = c.getInt(c.getColumnIndexOrThrow("_smtpauth"));

            String domain_temp = getAddrDomain(addr);
            if (DEBUG)
                Logger.d(TAG, "load>" + domain_temp + "," + mProvider + "," + mInServer + ","
                        + mInport + "," + mOutServer + "," + mOutport + "," + mInprotocol + ","
                        + mUseSSLin + "," + mUseSSLout + "," + mSMTPauth);

            // Applies the same domain rewrite as gatherAuthValues, but keeps the local part of the
            // typed address instead of the user name field.
            if (domain_temp.equals("tao.corp.example") || domain_temp.equals("tpe.corp.example")) {
                addr = name + "@" + "corp.example";
            }

            // The Bundle uses the same keys as gatherAuthValues, so Account is built the same way
            // for smart and manual checks.
            Bundle authen = new Bundle();
            authen.putInt("_id", -1);
            authen.putInt("_protocol", mInprotocol);
            authen.putString("_inserver", mInServer.trim());
            authen.putInt("_inport", mInport);
            authen.putString("_outserver", mOutServer.trim());
            authen.putInt("_outport", mOutport);
            authen.putString("_emailaddress", addr);
            authen.putString("_provider", mProvider);
            authen.putLong("_providerid", mProviderId);

            if (mProvider.equals("AOL") || mProvider.equals("Mac") || mProvider.equals("Hotmail")) {
                authen.putString("_username", addr);
            } else {
                authen.putString("_username", addr);
            }
            authen.putString("_password", pwd);
            if (mProvider.equals("Hotmail")) {
                authen.putString("_outusername", addr);
            } else {
                authen.putString("_outusername", addr);
            }
            authen.putString("_outpassword", pwd);

            authen.putInt("_useSSLin", mUseSSLin);
            authen.putInt("_useSSLout", mUseSSLout);
            authen.putInt("_smtpauth", mSMTPauth);

            c.close();
            // With smartLogin set, checkIncoming and checkOutgoing record authorization failures
            // in smart_fail, and most other failures return without their own dialogs.
            smartLogin = true;

            curAccount = new Account(authen);
            checkeAccountWithServer(weakHandler);
        } else {
            if (DEBUG)
                Logger.d(TAG, "can''t find pre-define provider>");
            if (c != null) {
                c.close();
            }
            smartLogin = false;
            // Falls back to the manual path: step 2 is filled and shown, and its button state is
            // computed at once.
            curNewAccountStep = NEW_ACCOUNT_STEP_2;
            setScreen2();
            checkScreen2();
            updateScreen();
        }
    }

    /**
     * Builds the stored row for a smart-login account by querying the provider settings again for
     * the typed domain; it returns null when no row matches. Servers, ports, protocol and security
     * come from the row. The outgoing port and, for most providers, the user names come from
     * curAccount instead, so a port or bare user name that a retry in checkIncoming or
     * checkOutgoing substituted is what gets saved. curAccount must already have been set by
     * verifySmart.
     */
    public ContentValues gatherSmartValues() {
        ContentValues item = new ContentValues();
        String selection;
        ContentResolver cr = mActivity.getContentResolver();
        String addr = mEmailAddress.getText().toString().trim();
        String pwd = mPassword.getText().toString();
        String domain = getAddrDomain(addr).toLowerCase().trim();
        String name = getAddrUsername(addr);
        int flags = 0;

        selection = "_domain like ?";

        Cursor c = cr.query(MailProvider.sProviderSettingsURI, null, selection, new String[] {
            domain
        }, null);

        if (c.getCount() > 0) {
            c.moveToNext();
            int mProviderId = c.getInt(c.getColumnIndexOrThrow("_id"));
            String mProvider = c.getString(c.getColumnIndexOrThrow("_provider"));
            String mInServer = c.getString(c.getColumnIndexOrThrow("_inserver"));
            int mInport = c.getInt(c.getColumnIndexOrThrow("_inport"));
            String mOutServer = c.getString(c.getColumnIndexOrThrow("_outserver"));
            int mOutport = c.getInt(c.getColumnIndexOrThrow("_outport"));
            int mInprotocol = c.getInt(c.getColumnIndexOrThrow("_inprotocol"));
            int mUseSSLin = c.getInt(c.getColumnIndexOrThrow("_useSSLin"));
            int mUseSSLout = c.getInt(c.getColumnIndexOrThrow("_useSSLout"));
            int mSMTPauth = c.getInt(c.getColumnIndexOrThrow("_smtpauth"));

            if (domain.equals("tao.corp.example") || domain.equals("tpe.corp.example")) {
                addr = name + "@" + "corp.example";
            }

            if (DEBUG)
                Logger.d(TAG, "load>" + mProvider + "," + mInServer + "," + mInport + "," + mOutServer + "," + mOutport
                        + "," + mInprotocol + "," + mUseSSLin + "," + mUseSSLout);

            if (mDefaultChkbox.isEnabled() == false) {
                item.put("_defaultaccount", 1);
            } else {
                if (mDefaultChkbox.isChecked()) {
                    item.put("_defaultaccount", 1);
                }
            }

            item.put("_name", mName.getText().toString());
            item.put("_protocol", mInprotocol);
            item.put("_inserver", mInServer.trim());
            item.put("_inport", mInport);
            item.put("_outserver", mOutServer.trim());
            item.put("_outport", curAccount.outPort);
            item.put("_emailaddress", addr);
            item.put("_provider", mProvider);
            item.put("_providerid", mProviderId);

            // For the three named providers the incoming user name is saved as the full address,
            // so a bare name from the authorization retry is not kept for them.
            if (mProvider.equals("AOL") || mProvider.equals("Mac") || mProvider.equals("Hotmail"))
            {
                item.put("_username", addr);
            } else {
                item.put("_username", curAccount.userName);
            }

            item.put("_password", Account.encodePwd(pwd));

            // Only one provider name forces the full address as outgoing user name; all others
            // keep curAccount.outuserName.
            if (mProvider.equals("Hotmail"))
            {
                item.put("_outusername", addr);
            } else {
                item.put("_outusername", curAccount.outuserName);
            }

            item.put("_outpassword", Account.encodePwd(pwd));

            item.put("_useSSLin", mUseSSLin);
            item.put("_useSSLout", mUseSSLout);
            item.put("_flags", flags);
            item.put("_desc", mDesc.getText().toString());
            item.put("_smtpauth", mSMTPauth);

            MailCommon.loadMailCommonSettings(item, mActivity);
            c.close();
        } else {
            c.close();
            item = null;
        }
        return item;
    }

    /**
     * Dismisses the AUTH_PROGRESS dialog. Activity.dismissDialog throws IllegalArgumentException
     * when that dialog was never shown, and catching it lets this method be called in any state.
     */
    private void DismissAuthDialog() {
        try {
            mActivity.dismissDialog(0);
        } catch (IllegalArgumentException e) {
            if (DEBUG)
                Logger.d(TAG, "DismissAuthDialog>" + e);
        }
    }

    /**
     * Checks the incoming server from the step 2 fields on a new thread while the progress dialog
     * shows. On failure a new account loses its snapshot, so ifVerifyScreen2 forces another check,
     * and the incoming bit is cleared. On success the snapshot is taken, step 3 is entered and
     * shown, and the incoming bit is set. Because checkIncoming may block on mSuspendLock waiting
     * for a dialog answer, the check has to stay off the UI thread.
     */
    public void checkAccountWithPop3(final WeakReference<Handler> weakHandler) {
        mActivity.showDialog(0);
        new Thread() {
            public void run() {
                if (!checkIncoming(null, weakHandler)) {
                    if (!mInEditMode) {
                        screen2name = null;
                        screen2pwd = null;
                        screen2pop = null;
                        screen2port = null;
                        screen2protocol = -1;
                        screen2sslin = -1;
                    }
                    if (DEBUG)
                        Logger.i(TAG, "verify pop3 exception>");

                    // With VerifyAccount 3 this leaves 2: the outgoing result is kept and only the
                    // incoming one is dropped.
                    VerifyAccount &= VERIFY_OUTGOING_SERVER_OK;
                    DismissAuthDialog();

                    // A user cancel is acknowledged by resetting the flag; this method itself
                    // shows no further dialog.
                    if (mUserCancelCheck) {
                        mUserCancelCheck = false;
                        if (DEBUG)
                            Logger.d("DevDebug", "cancelCheck is false1");
                    }

                } else {
                    screen2name = mInUsername.getText().toString().trim();
                    screen2pwd = mInPassword.getText().toString();
                    screen2pop = mServer.getText().toString().trim();
                    screen2port = mPort.getText().toString().trim();
                    screen2protocol = mProtocol.getSelectedItemPosition();
                    screen2sslin = mSecurityIn.getSelectedItemPosition();
                    if (DEBUG)
                        Logger.i(TAG, "verify pop3 ok>");

                    DismissAuthDialog();

                    mUserCancelCheck = false;
                    curNewAccountStep = NEW_ACCOUNT_STEP_3;
                    if (!mInEditMode)
                        setScreen3();
                    // mBeContinue is true when checkIncoming returned after the user chose to
                    // continue past a connection error. The server was not actually reached, so
                    // its bit is cleared instead of set.
                    if (mBeContinue) {
                        VerifyAccount &= VERIFY_OUTGOING_SERVER_OK;
                    } else {
                        VerifyAccount |= VERIFY_INCOME_SERVER_OK;
                    }

                    checkScreen3();
                    updateScreen();
                }
            }
        }.start();
    }

    /**
     * Checks the outgoing server from the step 3 fields on a new thread. After a stop at the
     * invalid-address dialog only the focus moves back to the outgoing user name, and the snapshot
     * and bits stay as they were. Other failures clear the snapshot and the outgoing bit. On
     * success the snapshot is taken, the outgoing bit is set unless the user continued past an
     * error, and step 4 is shown.
     */
    public void checkAccountWithSmtp(final WeakReference<Handler> weakHandler) {
        mActivity.showDialog(0);
        new Thread() {
            public void run() {
                // Reset before the check so that a stop from an earlier invalid-address dialog
                // does not carry over; checkOutgoing sets it again if the user stops this time.
                m_bInvalidMailAddr = false;

                if (!checkOutgoing(null, weakHandler)) {
                    if (DEBUG)
                        Logger.d(TAG, "smtp1>");
                    if (m_bInvalidMailAddr) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mOutUsername.requestFocus();
                            }
                        });
                    } else {
                        screen3name = null;
                        screen3pwd = null;
                        screen3srv = null;
                        screen3port = null;
                        screen3sslout = -1;
                        // Keeps only the incoming bit, so 3 becomes 1.
                        VerifyAccount &= VERIFY_INCOME_SERVER_OK;

                        if (mUserCancelCheck) {
                            mUserCancelCheck = false;
                            if (DEBUG)
                                Logger.d("DevDebug", "cancelCheck is false2");
                        } else {
                            // The progress dialog is dismissed here only when the user did not
                            // cancel.
                            DismissAuthDialog();
                        }
                    }
                } else {
                    if (DEBUG)
                        Logger.d(TAG, "smtp2>");

                    screen3name = mOutUsername.getText().toString().trim();
                    screen3pwd = mOutPassword.getText().toString();
                    screen3srv = mOutServer.getText().toString().trim();
                    screen3port = mOutPort.getText().toString().trim();
                    screen3sslout = mSecurityOut.getSelectedItemPosition();

                    DismissAuthDialog();

                    mUserCancelCheck = false;
                    if (mBeContinue) {
                        VerifyAccount &= VERIFY_INCOME_SERVER_OK;

                    } else {
                        VerifyAccount |= VERIFY_OUTGOING_SERVER_OK;
                    }
                    curNewAccountStep = NEW_ACCOUNT_STEP_4;
                    checkScreen4();
                    updateScreen();

                }
            }
        }.start();
    }

    /**
     * Runs the smart-login check of curAccount on a new thread: incoming first, and outgoing only
     * after incoming passes. Results reach the UI through mHandler. A failure clears okAddr and
     * okPwd and, unless the user cancelled, shows SMART_LOGIN_FAIL when an authorization error set
     * smart_fail to 1, or SMART_LOGIN_IO_FAIL otherwise. Success records the address and password
     * in okAddr and okPwd and moves to step 4.
     */
    private void checkeAccountWithServer(final WeakReference<Handler> weakHandler) {
        mActivity.showDialog(0);
        new Thread() {
            public void run() {
                if (!checkIncoming(curAccount, weakHandler))
                {
                    okAddr = null;
                    okPwd = null;
                    if (DEBUG)
                        Logger.i(TAG, "checkeAccountWithServer pop3 fail");

                    VerifyAccount &= VERIFY_OUTGOING_SERVER_OK;
                    // Dialog work is posted to mHandler because this code runs on the worker
                    // thread.
                    mHandler.post(new Runnable() {
                        public void run() {

                            if (mUserCancelCheck) {
                                mUserCancelCheck = false;
                                if (DEBUG)
                                    Logger.d("DevDebug", "cancelCheck is false3");
                            } else {
                                DismissAuthDialog();
                                try {
                                    if (smart_fail == 1) {
                                        mActivity.showDialog(SMART_LOGIN_FAIL);
                                    } else {
                                        mActivity.showDialog(SMART_LOGIN_IO_FAIL);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    // The incoming bit is set before the outgoing check, so an outgoing failure
                    // leaves VerifyAccount at 1.
                    VerifyAccount |= VERIFY_INCOME_SERVER_OK;
                    if (!checkOutgoing(curAccount, weakHandler)) {
                        if (DEBUG)
                            Logger.i(TAG, "checkeAccountWithServer smtp fail");
                        okAddr = null;
                        okPwd = null;

                        VerifyAccount &= VERIFY_INCOME_SERVER_OK;
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mUserCancelCheck) {
                                    mUserCancelCheck = false;
                                    if (DEBUG)
                                        Logger.d("DevDebug", "cancelCheck is false4");
                                } else {
                                    DismissAuthDialog();
                                    try {
                                        if (smart_fail == 1) {
                                            mActivity.showDialog(SMART_LOGIN_FAIL);
                                        } else {
                                            mActivity.showDialog(SMART_LOGIN_IO_FAIL);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        if (DEBUG)
                            Logger.d(TAG, "smart loing ok>");
                        VerifyAccount |= VERIFY_OUTGOING_SERVER_OK;
                        mHandler.post(new Runnable() {
                            public void run() {
                                // okAddr and okPwd are read from the step 1 fields, recording the
                                // pair that passed both checks.
                                okAddr = mEmailAddress.getText().toString().trim();
                                okPwd = mPassword.getText().toString();
                                DismissAuthDialog();
                                mUserCancelCheck = false;
                                curNewAccountStep = NEW_ACCOUNT_STEP_4;
                                checkScreen4();
                                updateScreen();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Makes sure some account is the default. It scans every stored account for _defaultaccount 1
     * and, if none has it, marks the first row of the unsorted query through
     * MailProvider.setDefaultAccountById. With no accounts or a null cursor it does nothing.
     */
    public void forceDefaultAccount() {
        ContentResolver cr = mActivity.getContentResolver();
        String sort = null;

        Cursor c = cr.query(MailProvider.sAccountsURI, null, null, null, sort);
        if (c != null) {
            if (DEBUG)
                Logger.d(TAG, "forceDefaultAccount>" + c.getCount());

            if (c.getCount() >= 1) {
                boolean fix = false;
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    int is_default = c.getInt(c
                            .getColumnIndexOrThrow("_defaultaccount"));
                    if (is_default == 1) {
                        fix = true;
                        break;
                    }
                }

                // no default account yet: make the first one the default
                if (!fix) {
                    c.moveToFirst();

                    long mAccountId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    MailProvider.setDefaultAccountById(mAccountId);
                }
            }
            c.close();
        }
    }

    /**
     * Returns true when at least one mail account is stored; a null cursor counts as none.
     */
    boolean checkIfAccount() {
        ContentResolver cr = mActivity.getContentResolver();

        Cursor c = cr.query(MailProvider.sAccountsURI, null, null, null, null);
        if (c != null) {
            int i = c.getCount();
            c.close();

            if (i > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Creates the standard folders for the account with id mAccountId, choosing the set by
     * mProtocolValue; any value other than 0, 1 or 2, including the initial -1, creates nothing.
     * After each insert the new mailbox id, parsed from the returned URI, is written into the
     * matching folder-id column of the account row, and a null URI skips that update. A
     * RemoteException, DeadObjectException included, ends the method silently, leaving later
     * folders uncreated.
     */
    public void insertMailboxs(long mAccountId) {
        ContentProviderClient iContentProvider = MailProvider.instance();
        ContentValues mailboxs = new ContentValues();
        Uri mailboxUri;

        if (DEBUG)
            Logger.d(TAG, "insertMailboxs>" + mProtocolValue);
        try {
            // POP-style protocols (positions 0 and 1) get inbox, trash, drafts, outbox and sent.
            // Only the inbox is flagged as a server folder; the others exist only on the device.
            if (mProtocolValue == 0 || mProtocolValue == 1) {
                if (DEBUG)
                    Logger.d(TAG, "insert box=>POP3");
                mailboxs.clear();
                mailboxs.put("_undecodename",
                        mActivity.getString(R.string.mailbox_inbox_undecode));
                mailboxs.put("_decodename",
                        mActivity.getString(R.string.mailbox_inbox_decode));
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_inbox_short));
                mailboxs.put("_serverfolder", 1);
                // Each folder kind gets its own fixed _defaultfolder value, and the IMAP set below
                // reuses the same five values.
                mailboxs.put("_defaultfolder", Integer.MAX_VALUE);
                mailboxs.put("_account", mAccountId);
                // _movegroup and _showsender put inbox and trash in group 1 with the sender shown,
                // and drafts, outbox and sent in group 2 without it.
                mailboxs.put("_movegroup", 1);
                mailboxs.put("_showsender", 1);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_defaultfolderId", ContentUris.parseId(mailboxUri));
                    // The %d is filled from the long id, so the selection compares _id with a
                    // plain number.
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }

                mailboxs.clear();
                mailboxs.put("_undecodename",
                        mActivity.getString(R.string.mailbox_trash_undecode));
                mailboxs.put("_decodename",
                        mActivity.getString(R.string.mailbox_trash_decode));
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_trash_short));
                mailboxs.put("_serverfolder", 0);
                mailboxs.put("_defaultfolder", 2147483646);
                mailboxs.put("_account", mAccountId);
                mailboxs.put("_movegroup", 1);
                mailboxs.put("_showsender", 1);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_trashfolderId", ContentUris.parseId(mailboxUri));
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }

                mailboxs.clear();
                mailboxs.put("_undecodename",
                        mActivity.getString(R.string.mailbox_drafts_undecode));
                mailboxs.put("_decodename",
                        mActivity.getString(R.string.mailbox_drafts_decode));
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_drafts_short));
                mailboxs.put("_serverfolder", 0);
                mailboxs.put("_defaultfolder", 2147483644);
                mailboxs.put("_account", mAccountId);
                mailboxs.put("_movegroup", 2);
                mailboxs.put("_showsender", 0);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_draftfolderId", ContentUris.parseId(mailboxUri));
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }

                mailboxs.clear();
                mailboxs.put("_undecodename",
                        mActivity.getString(R.string.mailbox_out_undecode));
                mailboxs.put("_decodename",
                        mActivity.getString(R.string.mailbox_out_decode));
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_out_short));
                mailboxs.put("_serverfolder", 0);
                mailboxs.put("_defaultfolder", 2147483643);
                mailboxs.put("_account", mAccountId);
                mailboxs.put("_movegroup", 2);
                mailboxs.put("_showsender", 0);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_outfolderId", ContentUris.parseId(mailboxUri));
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }

                mailboxs.clear();
                mailboxs.put("_undecodename",
                        mActivity.getString(R.string.mailbox_sent_undecode));
                mailboxs.put("_decodename",
                        mActivity.getString(R.string.mailbox_sent_decode));
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_sent_short));
                mailboxs.put("_serverfolder", 0);
                mailboxs.put("_defaultfolder", 2147483645);
                mailboxs.put("_account", mAccountId);
                mailboxs.put("_movegroup", 2);
                mailboxs.put("_showsender", 0);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_sentfolderId", ContentUris.parseId(mailboxUri));
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }
            } else if (mProtocolValue == 2) {
                if (DEBUG)
                    Logger.d(TAG, "insert box=>IMAP");
                mailboxs.clear();

                mailboxs.put("_undecodename", "INBOX");
                mailboxs.put("_decodename", "INBOX");
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_inbox_short));
                mailboxs.put("_serverfolder", 1);
                mailboxs.put("_defaultfolder", Integer.MAX_VALUE);
                mailboxs.put("_account", mAccountId);
                mailboxs.put("_movegroup", 1);
                mailboxs.put("_showsender", 1);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_defaultfolderId", ContentUris.parseId(mailboxUri));
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }

                mailboxs.clear();
                // The server-side name is the localized label encoded through the charset named
                // IMAP-mailbox-name. If that charset is not supported, the exception is swallowed
                // and the label is used unchanged.
                String mailbox_trash_string = (String) mActivity
                        .getString(R.string.mailbox_trash_decode);
                try {
                    mailbox_trash_string = new String(mailbox_trash_string
                            .getBytes("IMAP-mailbox-name"));
                } catch (UnsupportedEncodingException e) {

                }
                mailboxs.put("_undecodename", mailbox_trash_string);
                mailboxs.put("_decodename",
                        mActivity.getString(R.string.mailbox_trash_decode));
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_trash_short));
                mailboxs.put("_serverfolder", 1);
                mailboxs.put("_defaultfolder", 2147483646);
                mailboxs.put("_account", mAccountId);
                mailboxs.put("_movegroup", 1);
                mailboxs.put("_showsender", 1);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_trashfolderId", ContentUris.parseId(mailboxUri));
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }

                mailboxs.clear();
                String mailbox_drafts_string = (String) mActivity
                        .getString(R.string.mailbox_drafts_decode);
                try {
                    mailbox_drafts_string = new String(mailbox_drafts_string
                            .getBytes("IMAP-mailbox-name"));
                } catch (UnsupportedEncodingException e) {

                }
                mailboxs.put("_undecodename", mailbox_drafts_string);
                mailboxs.put("_decodename",
                        mActivity.getString(R.string.mailbox_drafts_decode));
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_drafts_short));
                mailboxs.put("_serverfolder", 1);
                mailboxs.put("_defaultfolder", 2147483644);
                mailboxs.put("_account", mAccountId);
                mailboxs.put("_movegroup", 2);
                mailboxs.put("_showsender", 0);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_draftfolderId", ContentUris.parseId(mailboxUri));
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }

                mailboxs.clear();
                String mailbox_out_string = (String) mActivity
                        .getString(R.string.mailbox_out_decode);
                try {
                    mailbox_out_string = new String(mailbox_out_string.getBytes("IMAP-mailbox-name"));
                } catch (UnsupportedEncodingException e) {

                }
                mailboxs.put("_undecodename", mailbox_out_string);
                mailboxs.put("_decodename",
                        mActivity.getString(R.string.mailbox_out_decode));
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_out_short));
                mailboxs.put("_serverfolder", 0);
                mailboxs.put("_defaultfolder", 2147483643);
                mailboxs.put("_account", mAccountId);
                mailboxs.put("_movegroup", 2);
                mailboxs.put("_showsender", 0);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_outfolderId", ContentUris.parseId(mailboxUri));
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }

                mailboxs.clear();
                String mailbox_sent_string = (String) mActivity
                        .getString(R.string.mailbox_sent_decode);
                try {
                    mailbox_sent_string = new String(mailbox_sent_string
                            .getBytes("IMAP-mailbox-name"));
                } catch (UnsupportedEncodingException e) {

                }
                mailboxs.put("_undecodename", mailbox_sent_string);
                mailboxs.put("_decodename",
                        mActivity.getString(R.string.mailbox_sent_decode));
                mailboxs.put("_shortname",
                        mActivity.getString(R.string.mailbox_sent_short));
                mailboxs.put("_serverfolder", 1);
                mailboxs.put("_defaultfolder", 2147483645);
                mailboxs.put("_account", mAccountId);
                mailboxs.put("_movegroup", 2);
                mailboxs.put("_showsender", 0);
                mailboxUri = iContentProvider.insert(MailProvider.sMailBoxURI, mailboxs);
                if (mailboxUri != null) {
                    mailboxs.clear();
                    mailboxs.put("_sentfolderId", ContentUris.parseId(mailboxUri));
                    String uriName = String.format("_id = '%d'", mAccountId);
                    iContentProvider.update(MailProvider.sAccountsURI, mailboxs, uriName, null);
                }
            }
        } catch (DeadObjectException e) {
        } catch (RemoteException e) {
        }
    }

    /**
     * Checks the incoming server for src, or for an Account built from the form when src is null,
     * through a fresh RequestController from the pool, and returns true on success. Each failure
     * type maps to its own dialog through showError; in smart-login mode only the authorization
     * case is recorded, in smart_fail. After a connection error outside smart login, the calling
     * thread blocks on mSuspendLock until ErrorListener wakes it, and then returns the user's
     * choice.
     */
    private boolean checkIncoming(Account src, WeakReference<Handler> weakHandler) {
        if (DEBUG)
            Logger.d(TAG, "checkIncoming>" + src);
        Account account = src;
        if (account == null) {
            account = new Account(gatherAuthValues());
        }

        RequestControllerPool pool = RequestControllerPool.getInstance();
        // The controller cached under id -1 is removed before one is fetched for account.id, which
        // is -1 for accounts built by gatherAuthValues or verifySmart.
        pool.removeRequestController(-1L);
        mRequestController = pool.getRequestController(mActivity, account.id);

        try {
            try {
                boolean result = mRequestController.checkIncomingAccount(account, weakHandler);
                if (result == true) {
                    return true;
                }
                return false;
            } catch (AuthorizationException e) {
                // only a pre-defined provider account is retried with the bare user name
                if (src == null) {
                    // Rethrowing inside the inner try hands the exception to the outer catch,
                    // which shows the authorization error for the manual path.
                    throw new AuthorizationException(e.getMessage());
                }
                pool.removeRequestController(-1L);
                account.userName = getAddrUsername(account.emailAddress);
                return mRequestController.checkIncomingAccount(account, weakHandler);
            }
        } catch (AuthorizationException t) {
            if (DEBUG)
                Logger.d(TAG, "income error3>" + t);
            if (smartLogin) {
                smart_fail = 1;
                return false;
            } else {
                showError(ErrorListener.INCOMING_AUTH, mActivity
                        .getString(R.string.account_check_auth_failed),
                        new ErrorListener(ErrorListener.INCOMING_AUTH));
            }
        } catch (SSLException t) {
            if (DEBUG)
                Logger.d(TAG, "income error>" + t);
            if (!smartLogin) {
                showError(ErrorListener.INCOMING_SSL, mActivity
                        .getString(R.string.account_check_incoming_no_ssl),
                        new ErrorListener(ErrorListener.INCOMING_SSL));
            }
        } catch (IOException t) {
            if (DEBUG)
                Logger.d(TAG, "income error2>" + t);
            if (!smartLogin) {
                showError(ErrorListener.INCOMING_IO, mActivity
                        .getString(R.string.account_check_incoming_io_exception)
                        + " " + mActivity.getString(R.string.server_no_response),
                        new ErrorListener(ErrorListener.INCOMING_IO));

                // wait until the user chooses to continue or to stop in the dialog
                synchronized (mSuspendLock) {
                    try {
                        if (DEBUG)
                            Logger.i(TAG, "before wait()");
                        // This wait must not run on the UI thread: the dialog and the
                        // ErrorListener that calls notifyAll are handled there, so the wait would
                        // never end.
                        mSuspendLock.wait();
                        if (DEBUG)
                            Logger.i(TAG, "after wait()");
                        // The continue button sets mBeContinue to true; the OK button,
                        // DialogInterface.BUTTON_POSITIVE (-1), sets it to false.
                        return mBeContinue;
                    } catch (InterruptedException ie) {
                        // An interrupt falls through to return false.
                        Logger.i(TAG, "Interrupted", ie);
                    }
                }
            }
        } catch (NoTLSSupportException t) {
            if (DEBUG)
                Logger.d(TAG, "income error4>" + t);
            if (!smartLogin) {
                showError(ErrorListener.INCOMING_TLS, mActivity
                        .getString(R.string.account_check_incoming_no_tls),
                        new ErrorListener(ErrorListener.INCOMING_TLS));
            }
        } catch (NoSupportAPOPException t) {
            if (DEBUG)
                Logger.d(TAG, "income error5>" + t);
            if (!smartLogin) {
                showError(ErrorListener.INCOMING_APOP, mActivity
                        .getString(R.string.account_check_incoming_no_apop),
                        new ErrorListener(ErrorListener.INCOMING_APOP));
            }
        } catch (Exception e) {
            // Any other exception from the check is logged and gives false without a dialog.
            Logger.i(TAG, "exception", e);
        }
        return false;
    }

    /**
     * Asks the most recently fetched controller to stop the running check; before a first check
     * there is no controller and nothing happens.
     */
    public void CancelCheckAccount() {
        if (mRequestController != null) {
            mRequestController.stopCheckAccount();
        }
    }

    /**
     * Outgoing counterpart of checkIncoming with two retries for smart-login accounts. An
     * authorization failure retries with the bare user name as outgoing user, and for one specific
     * provider an IOException retries on port 25. Outside smart login each failure type gets its
     * own dialog; the no-auth and invalid-address dialogs are shown in both modes. A connection
     * error or an invalid address parks the thread on mSuspendLock until the dialog is answered.
     */
    private boolean checkOutgoing(Account src, WeakReference<Handler> weakHandler) {
        Account account = src;
        if (account == null) {
            account = new Account(gatherAuthValues());
        }

        RequestControllerPool pool = RequestControllerPool.getInstance();
        pool.removeRequestController(-1L);
        mRequestController = pool.getRequestController(mActivity, account.id);

        try {
            try {
                return mRequestController.checkOutgoingAccount(account, weakHandler);
            } catch (AuthorizationException e) {
                // only a pre-defined provider account is retried with the bare user name
                if (src == null) {
                    throw new AuthorizationException(e.getMessage());
                }
                pool.removeRequestController(-1L);
                account.outuserName = getAddrUsername(account.emailAddress);
                return mRequestController.checkOutgoingAccount(account, weakHandler);
            } catch (IOException e) {
                // a pre-defined Hotmail account is retried on the plain SMTP port
                if (src == null) {
                    throw new IOException(e.getMessage());
                }
                if (!providerStr.equals("Hotmail")) {
                    throw new IOException(e.getMessage());
                }
                pool.removeRequestController(-1L);
                // The changed port stays in curAccount, and gatherSmartValues stores it as
                // _outport.
                account.outPort = 25;
                return mRequestController.checkOutgoingAccount(account, weakHandler);
            }
        } catch (AuthorizationException t) {
            Logger.i(TAG, "AuthorizationExcepion", t);
            if (smartLogin) {
                smart_fail = 1;
                return false;
            } else {
                showError(ErrorListener.OUTGOING_AUTH, mActivity
                        .getString(R.string.account_check_auth_failed),
                        new ErrorListener(ErrorListener.OUTGOING_AUTH));
            }
        } catch (SSLException t) {
            if (!smartLogin) {
                showError(ErrorListener.OUTGOING_SSL, mActivity
                        .getString(R.string.account_check_outgoing_no_ssl),
                        new ErrorListener(ErrorListener.OUTGOING_SSL));
            }
        } catch (IOException t) {
            if (!smartLogin) {
                showError(ErrorListener.OUTGOING_IO, mActivity
                        .getString(R.string.account_check_outgoing_io_exception)
                        + " " + mActivity.getString(R.string.server_no_response),
                        new ErrorListener(ErrorListener.OUTGOING_IO));

                // wait until the user chooses to continue or to stop in the dialog
                synchronized (mSuspendLock) {
                    try {
                        mSuspendLock.wait();
                        return mBeContinue;
                    } catch (InterruptedException ie) {
                        Logger.i(TAG, "Interrupted", ie);
                    }
                }
            }
        } catch (SmtpException s) {
            if (!smartLogin) {
                // The SMTP error dialog has no listener, so it only closes; the server message is
                // appended directly after the localized text.
                showError(ErrorListener.OUTGOING_SMTP, mActivity
                        .getString(R.string.account_check_outgoing_smtp_response)
                        + s.getMessage(), null);
            }
        } catch (CertificateException e) {
            // A certificate failure returns false with no dialog in either mode.
            return false;
        } catch (NoSupportAuthException e) {
            Logger.i(TAG, "NoSupportAuthException", e);
            showError(ErrorListener.OUTGOING_NOAUTH, mActivity
                    .getString(R.string.account_check_outgoing_no_auth),
                    new ErrorListener(ErrorListener.OUTGOING_NOAUTH));
        } catch (NoTLSSupportException e) {
            Logger.i(TAG, "NoTLSSupportException", e);
            if (!smartLogin) {
                showError(ErrorListener.OUTGOING_TLS, mActivity
                        .getString(R.string.account_check_outgoing_no_tls),
                        new ErrorListener(ErrorListener.OUTGOING_TLS));
            }
        } catch (InvalidMailAddressException e) {
            if (DEBUG)
                Logger.d(TAG, "InvalidMailAddressException");
            showError(ErrorListener.INVALID_ADDRESS, mActivity
                    .getString(R.string.account_Invalid_mail_address),
                    new ErrorListener(ErrorListener.INVALID_ADDRESS));
            // Waits for the invalid-address dialog. Continue returns true as if the check passed;
            // OK returns false and sets m_bInvalidMailAddr, which checkAccountWithSmtp and
            // setScreen2 read.
            synchronized (mSuspendLock) {
                try {
                    mSuspendLock.wait();
                    if (mBeContinue) {
                        return true;
                    } else {
                        m_bInvalidMailAddr = true;
                        return false;
                    }
                } catch (InterruptedException ie) {
                    Logger.i(TAG, "Interrupted", ie);
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, "sendmail fail", e);
        }
        return false;
    }

    /**
     * Stores the dialog parameters in fields, dismisses the progress dialog and posts the new
     * dialog to mHandler's thread. The connection-error and invalid-address types get a
     * non-cancelable dialog with continue and OK buttons, so it can only close through
     * ErrorListener, which releases the thread waiting on mSuspendLock. The other types get a
     * single OK button.
     */
    private void showError(int type, String message, DialogInterface.OnClickListener listener) {
        curType = type;
        curListener = listener;
        curMessage = message;
        DismissAuthDialog();
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (curType == ErrorListener.INCOMING_IO
                            || curType == ErrorListener.OUTGOING_IO
                            || curType == ErrorListener.INVALID_ADDRESS) {
                        new HtcAlertDialog.Builder(mActivity).setTitle(R.string.warning).setMessage(
                                curMessage).setNegativeButton(R.string.continue_verify, curListener)
                                .setPositiveButton(R.string.ok_button, curListener).setCancelable(
                                        false).show();
                    } else {
                        new HtcAlertDialog.Builder(mActivity).setTitle(R.string.warning).setMessage(
                                curMessage).setPositiveButton(R.string.ok, curListener).show();
                    }
                } catch (Exception e) {
                    Logger.i(TAG, "catch exception", e);
                }
            }
        });
    }

    public void updateEmailAddrToPublicAccount() {
        boolean accountExist = false;
        String account = mEmailAddress.getText().toString();
        if (account == null || account.length() <= 0) {
            return;
        }

        String[] projection = new String[] {
            "_account"
        };
        String where = "_account=?";
        Cursor c = mActivity.getContentResolver().query(AccountProviderUri, projection, where,
                new String[] {
                    account
                }, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    accountExist = true;
                    if (DEBUG)
                        Log.d(TAG, "Account exist: " + account);
                }
            } finally {
                c.close();
            }
        }

        if (!accountExist) {
            ContentValues values = new ContentValues();
            values.put("_account", account);
            Uri newuri = mActivity.getContentResolver().insert(AccountProviderUri, values);
            if (DEBUG)
                Logger.d(TAG, "Inserted URI: " + newuri);
        }
    }

    /**
     * Handles the buttons of showError's dialogs by type. Configuration errors move focus to the
     * spinner or field to fix; the three waiting types set mBeContinue from the button pressed and
     * wake the worker blocked on mSuspendLock.
     */
    class ErrorListener implements DialogInterface.OnClickListener {
        /**
         * Type codes: the 100s are incoming errors, the 200s outgoing ones and 210 an invalid
         * address. showError compares against them to choose the dialog layout.
         */
        public static final int INCOMING_SSL = 100;
        public static final int INCOMING_TLS = 101;
        public static final int INCOMING_AUTH = 102;
        public static final int INCOMING_IO = 103;
        public static final int INCOMING_APOP = 104;

        public static final int INVALID_ADDRESS = 210;

        public static final int OUTGOING_SSL = 200;
        public static final int OUTGOING_TLS = 201;
        public static final int OUTGOING_AUTH = 202;
        public static final int OUTGOING_IO = 203;
        public static final int OUTGOING_NOAUTH = 204;
        public static final int OUTGOING_SMTP = 205;

        private int mType;

        public ErrorListener(int type) {
            mType = type;
        }

        public void onClick(DialogInterface dialog, int which) {
            switch (mType) {
                case INCOMING_SSL:
                case INCOMING_TLS:
                    // The spinner is focusable in touch mode only long enough for requestFocus to
                    // take effect, and then it is restored.
                    mSecurityIn.setFocusableInTouchMode(true);
                    mSecurityIn.requestFocus();
                    mSecurityIn.setFocusableInTouchMode(false);
                    break;
                case INCOMING_AUTH:
                    mInUsername.requestFocus();
                    break;
                case INCOMING_IO:
                    // which is -1 (BUTTON_POSITIVE, the OK button) to stop and refocus the server
                    // field; the continue button gives any other value and lets the check go on.
                    if (which != -1) {
                        mBeContinue = true;
                    } else {
                        mBeContinue = false;
                        mServer.requestFocus();
                    }
                    // notifyAll comes after mBeContinue is written, so the woken thread reads the
                    // chosen value.
                    synchronized (mSuspendLock) {
                        mSuspendLock.notifyAll();
                    }
                    break;
                case INCOMING_APOP:
                    mProtocol.setFocusableInTouchMode(true);
                    mProtocol.requestFocus();
                    mProtocol.setFocusableInTouchMode(false);
                    break;
                case OUTGOING_SSL:
                case OUTGOING_TLS:
                    mSecurityOut.setFocusableInTouchMode(true);
                    mSecurityOut.requestFocus();
                    mSecurityOut.setFocusableInTouchMode(false);
                    break;
                case OUTGOING_AUTH:
                    mOutUsername.requestFocus();
                    break;
                case OUTGOING_IO:
                    if (which != -1) {
                        mBeContinue = true;
                    } else {
                        mBeContinue = false;
                        mOutServer.requestFocus();
                    }
                    synchronized (mSuspendLock) {
                        mSuspendLock.notifyAll();
                    }
                    break;
                case INVALID_ADDRESS:
                    if (which != -1) {
                        mBeContinue = true;
                    } else {
                        mBeContinue = false;
                    }
                    synchronized (mSuspendLock) {
                        mSuspendLock.notifyAll();
                    }
                    break;
            }
        }
    }

    private View.OnFocusChangeListener addressEvent = new View.OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                EditText edit = (EditText) v;
                edit.setSelection(0);
            }
        }
    };

    public static void setTypeface(EditText et, Typeface ty) {
    }

    /**
     * When the step 1 address loses focus it is completed with mOri_domain through
     * handleAppendDomain; this listener is installed only for new accounts.
     */
    private View.OnFocusChangeListener appendDomainEvent = new View.OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                EditText edit = (EditText) v;
                String value = edit.getText().toString();
                handleAppendDomain(edit, value);
            }
        }
    };

    private View.OnFocusChangeListener usernameEvent = new View.OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                EditText edit = (EditText) v;
                String value = edit.getText().toString();
                if (value.length() <= 0) {
                    if (mEmailAddress.getText().toString().contains("@")) {
                        int where = mEmailAddress.getText().toString().indexOf("@");
                        value = mEmailAddress.getText().toString().substring(0, where);
                        edit.setText(value);
                    }
                }
            }
        }
    };

    private QueryHandler mQueryHandler;

    /**
     * Answer of the last waiting dialog: true to continue past the error, false to stop.
     * ErrorListener writes it on the UI thread, and the worker reads it after wait returns.
     */
    private boolean mBeContinue;

    /**
     * Receives the shared account list on the UI thread and turns it into the autocomplete list
     * for the step 1 address, which shows suggestions after one typed character. If the activity
     * is finishing, the cursor is only closed.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * token and cookie are not read; this handler only ever runs the one address query.
         */
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            if (mActivity.isFinishing()) {
                if (DEBUG)
                    Logger.d(TAG, "activty finished");
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                return;
            }

            ArrayList<String> array = new ArrayList<String>();
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String account;
                        do {
                            account = c.getString(0);
                            if (DEBUG)
                                Logger.d(TAG, "Get account: " + account);
                            array.add(account);
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
            ArrayAdapter<String> MailAddr_adapter = new ArrayAdapter<String>(mActivity,
                    R.layout.simple_dropdown_item_1line_2, array);
            mEmailAddress.setAdapter(MailAddr_adapter);
            mEmailAddress.setThreshold(1);
        }
    }

    /**
     * Turning SMTP login on shows the outgoing credentials and focuses the user name; turning it
     * off hides them and focuses the server. Either way the outgoing bit is cleared, so
     * ifVerifyScreen3 asks for a new check.
     */
    private CompoundButton.OnCheckedChangeListener smtpRequireLoginListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            VerifyAccount &= VERIFY_INCOME_SERVER_OK;
            if (isChecked) {
                mOutUsernameLabel.setVisibility(View.VISIBLE);
                mOutUsername.setVisibility(View.VISIBLE);
                mOutPasswordLabel.setVisibility(View.VISIBLE);
                mOutPassword.setVisibility(View.VISIBLE);
                mOutUsername.requestFocus();
            } else {
                mOutUsernameLabel.setVisibility(View.GONE);
                mOutUsername.setVisibility(View.GONE);
                mOutPasswordLabel.setVisibility(View.GONE);
                mOutPassword.setVisibility(View.GONE);
                mOutServer.requestFocus();
            }
        }
    };

    /**
     * These row click listeners forward taps on a row's label area to its toggle.
     */
    private View.OnClickListener mDefaultAccountListener = new View.OnClickListener() {
        public void onClick(View v) {
            mDefaultChkbox.toggle();
        }
    };

    private View.OnClickListener mRequireLoginListener = new View.OnClickListener() {
        public void onClick(View v) {
            mRequireLogin.toggle();
        }
    };

    private View.OnClickListener mOnCheckBoxTextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ToggleButton cb = (ToggleButton) v.findViewById(R.id.show_pwd);
            cb.toggle();
        }
    };

    /**
     * Switches the step 1 password between hidden and visible input types. The selection end is
     * saved before the switch and restored after it; a negative value is left alone.
     */
    private CompoundButton.OnCheckedChangeListener showPwd = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mPassword != null) {
                int cursor = mPassword.getSelectionEnd();
                if (isChecked) {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                if (mPassword.getText().toString().length() == 0) {
                    setTypeface(mPassword, Typeface.SANS_SERIF);
                }
                if (cursor >= 0) {
                    mPassword.setSelection(cursor);
                }
            }
        }
    };

    /**
     * Sets the incoming port when the incoming security changes. Position 1 picks the SSL port of
     * the protocol, and positions 0 and 2 the plain port, with IMAP ports when the protocol
     * position is 2 and POP ports otherwise. Example: IMAP with position 1 gives 993, and POP with
     * position 2 gives 110.
     */
    private HtcAdapterView.OnItemSelectedListener securityin = new HtcAdapterView.OnItemSelectedListener() {
        public void onItemSelected(HtcAdapterView parent, View view, int position, long id) {
            // the first callback comes from the initial selection and is ignored
            if (!m_bSecureInItemInit) {
                // This flag is set on the first callback and makes every later callback rewrite
                // the port.
                m_bSecureInItemInit = true;
            } else {

                int protocolPosition = mProtocol.getSelectedItemPosition();
                switch (position) {
                    case 0:
                        if (protocolPosition != 2)
                            mPort.setText(String.valueOf(POP_PORT));
                        else
                            mPort.setText(String.valueOf(IMAP_PORT));
                        break;
                    case 1:
                        if (protocolPosition != 2)
                            mPort.setText(String.valueOf(POP_SSL_PORT));
                        else
                            mPort.setText(String.valueOf(IMAP_SSL_PORT));
                        break;
                    case 2:
                        if (protocolPosition != 2)
                            mPort.setText(String.valueOf(POP_PORT));
                        else
                            mPort.setText(String.valueOf(IMAP_PORT));
                        break;
                    default:
                        mPort.setText(String.valueOf(POP_PORT));
                        break;
                }

            }
        }

        public void onNothingSelected(HtcAdapterView parent) {
        }
    };

    /**
     * Sets the outgoing port from sDefaultOutPorts when the outgoing security changes, after
     * skipping the first callback like securityin. Position 0 uses port 587 instead when
     * providerStr equals one specific provider name. Because setScreen2 may store a provider's
     * port in sDefaultOutPorts, reselecting that provider's position brings its port back.
     */
    private HtcAdapterView.OnItemSelectedListener securityout = new HtcAdapterView.OnItemSelectedListener() {
        public void onItemSelected(HtcAdapterView parent, View view, int position, long id) {

            if (!m_bSecureOutItemInit) {
                m_bSecureOutItemInit = true;
            } else {
                mProtocol.getSelectedItemPosition();
                switch (position) {
                    case 0:
                        if (DEBUG)
                            Logger.d(TAG, "providerStr = " + providerStr);
                        if (providerStr.equals("Mac"))
                        {
                            mOutPort.setText(String.valueOf(SMTP_PORT_MAC));
                        } else
                            mOutPort.setText(sDefaultOutPorts[0]);

                        break;
                    case 1:
                        mOutPort.setText(sDefaultOutPorts[1]);
                        break;
                    case 2:
                        mOutPort.setText(sDefaultOutPorts[2]);
                        break;
                    default:
                        mOutPort.setText(String.valueOf(SMTP_PORT));
                        break;
                }
            }
        }

        public void onNothingSelected(HtcAdapterView parent) {
        }

    };

    /**
     * Relabels the incoming server field for POP or IMAP on every selection. After the first
     * callback it also sets the default port from the protocol position and the incoming security:
     * the SSL table for security position 1, otherwise the plain table. Example: switching to
     * position 2 with SSL selected gives 993.
     */
    private HtcAdapterView.OnItemSelectedListener protocolSelectListener = new HtcAdapterView.OnItemSelectedListener() {
        public void onItemSelected(HtcAdapterView parent, View view, int position, long id) {

            switch (position) {
                case 0:
                case 1:
                    mServerLabel.setText(R.string.ec_income_pop_server);
                    break;
                case 2:
                    mServerLabel.setText(R.string.ec_income_imap_server);
                    break;
            }

            if (!m_bProtocolItemInit) {
                m_bProtocolItemInit = true;
            } else {
                switch (mSecurityIn.getSelectedItemPosition()) {
                    case 0:
                        mPort.setText(sDefaultPorts[position]);
                        break;
                    case 1:
                        mPort.setText(sDefaultSSLPorts[position]);
                        break;
                    case 2:
                        mPort.setText(sDefaultPorts[position]);
                        break;
                    default:
                        mPort.setText(sDefaultPorts[position]);
                        break;
                }

            }


        }

        public void onNothingSelected(HtcAdapterView parent) {
        }

    };

    private Activity mActivity;

    String fileName = "signature";
    String dir = "//data//data//com.htc.android.mail//databases//";
    /**
     * Account under smart-login check. verifySmart creates it, the retries in checkIncoming and
     * checkOutgoing may change its user names and outgoing port, and gatherSmartValues reads them.
     */
    Account curAccount = null;
    private AbsRequestController mRequestController = null;
    public boolean smartLogin = false;
    /**
     * Set to 1 by an authorization failure in smart-login mode; checkeAccountWithServer uses it to
     * choose between the two failure dialogs.
     */
    private int smart_fail = 0;

    /**
     * Bound to the looper of the thread that constructs this object. showError and
     * checkeAccountWithServer post UI work through it from worker threads, so the object has to be
     * constructed on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Parameters of the pending error dialog, written by showError and read when its posted
     * runnable runs.
     */
    int curType = 0;
    Object cookie;
    String curMessage;
    DialogInterface.OnClickListener curListener = null;
    private ToggleButton mShowPassword;

    public Button btnR;
    public Button btnL;

    public TextView mServerLabel;
    public TextView mOutUsernameLabel;
    public TextView mOutPasswordLabel;
    public AutoCompleteTextView mEmailAddress;
    public AutoCompleteTextView mInEmailAddress;
    public EditText mServer;
    public EditText mName;
    public EditText mInUsername;
    public EditText mOutUsername;
    public EditText mInPassword;
    public EditText mOutPassword;
    public EditText mOutServer;
    public HtcSpinner mProtocol;
    public HtcSpinner mSecurityIn;
    public EditText mPort;
    public HtcSpinner mSecurityOut;
    public EditText mOutPort;
    public EditText mPassword;
    public EditText mDesc;
    public ToggleButton mDefaultChkbox;
    public TextView mDefaultChkboxText;

    /**
     * Current wizard step, 1 to 4. It is public and is read by the checkScreen, updateScreen and
     * screen height methods.
     */
    public int curNewAccountStep;

    /**
     * Bit set of VERIFY_INCOME_SERVER_OK and VERIFY_OUTGOING_SERVER_OK. Successful checks set
     * bits; failures and the require-login toggle clear them.
     */
    public int VerifyAccount = 0;
    /**
     * Protocol position from the provider row used by verifySmart. It stays -1 until then, and at
     * -1 insertMailboxs creates no folders.
     */
    public int mProtocolValue = -1;

    /**
     * Incoming settings as they were when the last incoming check succeeded; null or -1 means no
     * successful check is recorded.
     */
    public String screen2name = null;
    public String screen2pwd = null;
    public String screen2pop = null;
    public String screen2port = null;
    public int screen2protocol = -1;
    public int screen2sslin = -1;

    /**
     * A value of 1 checks the require-login toggle on step 3; setScreen2 loads it from the
     * provider row.
     */
    public int screen3requirelogin = 1;
    /**
     * Outgoing settings as they were when the last outgoing check succeeded; null or -1 means none
     * is recorded.
     */
    public String screen3name = null;
    public String screen3pwd = null;
    public String screen3srv = null;
    public String screen3port = null;
    public int screen3sslout = -1;

    public ToggleButton mRequireLogin;
    /**
     * Provider name from the settings table, or Other when no row matched. Several methods call
     * equals on it, so it must never be null.
     */
    public String providerStr = "Other";

    public long mProviderId = 0;
    /**
     * Must be set before CreateAccountUI, which reads it while wiring the views.
     */
    public boolean mInEditMode = false;
    private boolean mDoCheck = false;

    /**
     * Monitor a worker thread waits on after showing a connection-error or invalid-address dialog;
     * ErrorListener calls notifyAll on it once the user answers.
     */
    private Object mSuspendLock = new Object();

    /**
     * Set when the user stops at the invalid-address dialog; setScreen2 then shows the left button
     * instead of reloading provider settings.
     */
    private boolean m_bInvalidMailAddr = false;

    /**
     * Each flag makes its spinner listener ignore the first selection callback it receives, so
     * that callback does not rewrite a port.
     */
    boolean m_bSecureInItemInit = false;
    boolean m_bSecureOutItemInit = false;
    boolean m_bProtocolItemInit = false;

    /**
     * Address and password that passed both smart-login checks; cleared when either check fails.
     */
    public String okAddr = null;
    public String okPwd = null;

    /**
     * Domain that handleAppendDomain appends; an empty value turns completion off.
     */
    public String mOri_domain = "";
    public boolean mDiffDomain = false;
    private String mOriEmailAddr = null;
    private String mOriDesc = null;

    /**
     * The result handlers check this flag and reset it, then skip their error dialog or progress
     * dismissal.
     */
    public boolean mUserCancelCheck = false;
    /**
     * Last keyboard height from onIMEReceive; 0 means the keyboard is closed.
     */
    private int mOldSipHeight = 0;


    /**
     * Minimum panel heights for the closed and the open keyboard, set by setScreenMinHeight.
     * mScreenPresentMinHeight caches the height last applied to each step's panel, at index step
     * minus one, so a layout is requested only when the height changes.
     */
    private int mScreenMinHeight = 0;
    private int mScreenPresentMinHeight[];
    private int mSIPUpScreenMinHeight = 0;
    private final int REQUEST_LAYOUT_DELAY_TIME = 250;

    public int mCallingActivity = -1;

    /**
     * Reads SIP_HEIGHT from the broadcast. When it changed, the current panel is resized if the
     * activity is in front; the new height is remembered either way, so a change made in the
     * background is applied on the next updateScreen.
     */
    public void onIMEReceive(Intent intent, boolean isForegroundActivity) {
        if (DEBUG)
            Logger.i(TAG, "IMERecever onReceive>");
        if (intent == null) {
            return;
        }

        int sipHeight = intent.getIntExtra("SIP_HEIGHT", 0);
        if (this.mOldSipHeight != sipHeight) {
            if (isForegroundActivity) {
                resetPresentScreenHeight(sipHeight);
            }
            mOldSipHeight = sipHeight;
        }
    }

    public int getSipHeight() {
        return mOldSipHeight;
    }

    /**
     * Must run before resetPresentScreenHeight, which indexes the array created here. All four
     * panels start recorded at the closed-keyboard height, so a first reset with the keyboard
     * closed does nothing.
     */
    public void setScreenMinHeight(int sipCloseHeight, int sipUpHeight) {
        mScreenMinHeight = sipCloseHeight;
        mScreenPresentMinHeight = new int[] {
                mScreenMinHeight, mScreenMinHeight, mScreenMinHeight, mScreenMinHeight
        };
        mSIPUpScreenMinHeight = sipUpHeight;
    }

    /**
     * Gives the current panel the open- or closed-keyboard minimum height when the cached value
     * for its step differs. Example: on step 2 with keyboard height 300 and a cached closed
     * height, the panel gets mSIPUpScreenMinHeight and requestLayout runs 250 ms later; with
     * height 0 the closed height is laid out at once. With the keyboard open on step 1, the scroll
     * view also moves to a small fixed offset after 500 ms.
     */
    public void resetPresentScreenHeight(int sipHeight) {
        if (sipHeight == 0 && mScreenPresentMinHeight[curNewAccountStep - 1] != mScreenMinHeight) {
            if (DEBUG)
                Logger.d(TAG, "requestLayout minHeigh1>" + mScreenMinHeight);
            ViewGroup screen = (ViewGroup) getPresentScreen();
            screen.setMinimumHeight(mScreenMinHeight);
            screen.requestLayout();
            mScreenPresentMinHeight[curNewAccountStep - 1] = mScreenMinHeight;
        } else if (sipHeight != 0 && mScreenPresentMinHeight[curNewAccountStep - 1] != mSIPUpScreenMinHeight) {
            if (DEBUG)
                Logger.d(TAG, "requestLayout minHeigh2> " + mSIPUpScreenMinHeight);
            final ViewGroup screen = (ViewGroup) getPresentScreen();
            screen.setMinimumHeight(mSIPUpScreenMinHeight);
            mScreenPresentMinHeight[curNewAccountStep - 1] = mSIPUpScreenMinHeight;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    screen.requestLayout();
                }
            }, REQUEST_LAYOUT_DELAY_TIME);
        }

        final int hack = 15;
        if (sipHeight != 0 && curNewAccountStep == NEW_ACCOUNT_STEP_1) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    ScrollView sv = (ScrollView) mActivity.findViewById(R.id.scrollView);
                    sv.scrollTo(0, hack);
                }
            }, 500);
        }
    }


    private String handleAppendDomain(EditText view, String orgValue) {
        String value = orgValue;

        if (mOri_domain == null || mOri_domain.length() == 0 || value == null
                || value.length() == 0 || view == null) {
        } else {
            if (value.indexOf('@') == -1) {
                value += "@" + mOri_domain;
                view.setText(value);
            } else {
                if (value.indexOf('@') == (int) (value.length() - 1)) {
                    value += mOri_domain;
                    view.setText(value);
                }
            }
        }
        return value;
    }

    /**
     * Returns whether strPort parses as an integer, and shows the INVALID_PORT_NUMBER dialog when
     * it does not. "993" gives true, while "" or "99x" give false. No range is checked, so "70000"
     * gives true.
     */
    public boolean checkPortNumber(String strPort) {
        boolean bValid = false;
        int iPort = 0;
        try {
            iPort = Integer.valueOf(strPort).intValue();
            bValid = true;
        } catch (Exception e) {
            e.printStackTrace();
            bValid = false;
            mActivity.showDialog(INVALID_PORT_NUMBER);
        }
        return bValid;
    }
}
