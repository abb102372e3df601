/*
 * When the email field loses focus, completes the typed address with the domain tied to the
 * activity's provider. Input with no '@' gets '@' plus the domain, input ending in '@' gets the
 * domain, and any other address stays as typed.
 */
package com.htc.android.mail.huxservice;

import android.view.View;
import android.widget.EditText;

class EmailDomainFocusListener implements View.OnFocusChangeListener {
  final HuxAccountDetailView owner;

  EmailDomainFocusListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
      if (!hasFocus) {

          String address = ((EditText) v).getText().toString();
          String domain = null;

          if ("Yahoo".equals(owner.activity.provider)) {
              domain = "yahoo.com";
          } else if ("MSN".equals(owner.activity.provider)) {
              domain = "hotmail.com";
          } else if ("Google".equals(owner.activity.provider)) {
              domain = "gmail.com";
          } else if ("AOL".equals(owner.activity.provider)) {
              domain = "aol.com";
          }

          if (address != null && address.lastIndexOf("@") != -1) {
              // complete an address that ends with "@"
              if (address.lastIndexOf("@") == (address.length() - 1)) {
                  ((EditText) v).setText(address + domain);
              }
          } else {
              ((EditText) v).setText(address + "@" + domain);
          }
      }
  }
}
