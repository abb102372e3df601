/*
 * Decides whether a file path lies inside the application's private data directory, comparing
 * canonical forms so that symbolic links and ".." segments are resolved before the check.
 */
package com.htc.android.mail;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class ComposeActivity extends MailActivity {

	private boolean isInAppDataDir(String filePath) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = new File(filePath).getCanonicalPath();
			// Appending the separator stops a sibling such as the data directory's name plus "2"
			// from matching by prefix alone; the directory itself also counts as inside.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path whose canonical form cannot be resolved is reported as inside the data
			// directory.
			return true;
		}
	}
}
