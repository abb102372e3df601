/*
 * Opens the single-choice picker for whichever button was clicked, protocol or incoming security,
 * through DialogUtil with dialog id 2023, the tag "dialog_tag" and the editor's dialogCallback.
 * Each branch fills the title, the list of names and the default index, and passes the matching
 * choice listener that receives the chosen row. A click from any other view opens nothing.
 */
package com.htc.android.mail.setup;

import android.os.Bundle;
import android.view.View;

import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class PickerClickListener implements View.OnClickListener {
    final IncomingAccountEditor editor;

    PickerClickListener(IncomingAccountEditor editor) {
        this.editor = editor;
    }

    public void onClick(View v) {
        Bundle args = new Bundle();
        if (v.getId() == R.id.protocol) {
            args.putString("title", editor.context
                    .getString(R.string.account_detail_protocol_label_text));
            args.putCharSequenceArray("item_text_array",
                    EcAccountUtil.protocolNames);
            // The preselected row is the index of the button's current text in the names array, so
            // the picker opens on the current choice.
            args.putInt("default_item_index",
                    EcAccountUtil.indexOfString(EcAccountUtil.protocolNames,
                            editor.protocolButton.getText().toString()));
            DialogUtil.showDialogFragment(editor.activity
                    .getFragmentManager(),
                    2023, args,
                    editor.dialogCallback, editor.protocolListener,
                    "dialog_tag");
        } else if (v.getId() == R.id.security_in) {
            args.putString("title", editor.context
                    .getString(R.string.account_detail_security_label_text));
            args.putCharSequenceArray("item_text_array",
                    EcAccountUtil.securityNames);
            args.putInt("default_item_index",
                    EcAccountUtil.indexOfString(EcAccountUtil.securityNames,
                            editor.securityButton.getText().toString()));
            DialogUtil.showDialogFragment(editor.activity
                    .getFragmentManager(),
                    2023, args,
                    editor.dialogCallback, editor.securityListener,
                    "dialog_tag");
        }
    }
}
