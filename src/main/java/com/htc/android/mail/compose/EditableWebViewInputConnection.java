/*
 * Wraps the compose web view's input connection so that each input method call is logged and
 * forwarded, while some calls also post UI-thread runnables that switch compose tabs and toggle
 * the view's editable state. When the spell checker is on and text containing a space, or made
 * only of whitespace, is committed, or Enter is pressed, it takes the word before the cursor, asks
 * the web view for its plain-text state, and hands the result to a spell check. While that check
 * runs, spellChecking is true and setComposingText buffers its arguments;
 * SpellCheckCompleteListener clears the flag and replays them. release() frees the spell-check
 * helper.
 */
package com.htc.android.mail.compose;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;

import java.lang.ref.WeakReference;

public class EditableWebViewInputConnection extends BaseInputConnection {
	/**
	 * The wrapped connection. Every override ends by delegating to it, except when a null
	 * extracted-text result makes commitText or sendKeyEvent return false early.
	 */
	private InputConnection inputConnection = null;
	/**
	 * Package-visible so the posted runnables can toggle editability and text direction on it.
	 */
	EditableWebView webView = null;
	private SpellCheckHelper inputHelper = null;

	/**
	 * Held weakly so a pending runnable does not keep a closed compose activity reachable; every
	 * runnable that reads it checks for null first.
	 */
	WeakReference<ComposeActivity> activityRef = null;
	/**
	 * Set true just before a plain-text query is posted and set false only by
	 * SpellCheckCompleteListener.onReady; while it is true, setComposingText buffers instead of
	 * forwarding.
	 */
	boolean spellChecking = false;
	/**
	 * Composing text and cursor buffered during a spell check; commitText and sendKeyEvent discard
	 * them so a finished composition is not replayed.
	 */
	CharSequence composingText = "";
	int composingCursor = 0;
	/**
	 * Passed to every doSpellCheck call made by the word-check callbacks, so completion always
	 * comes back to this connection.
	 */
	SpellCheckUtils.SpellCheckCallback spellCheckCallback = new SpellCheckCompleteListener(
			this);
	/**
	 * Cast to Activity for each runOnUiThread call, so the constructor's context must be an
	 * Activity or those posts throw ClassCastException.
	 */
	private Context context;

	/**
	 * targetView must be an EditableWebView because it is cast at once; the false passed to super
	 * means BaseInputConnection is not in full-editor mode.
	 */
	public EditableWebViewInputConnection(View targetView, Context context,
			EditorInfo outAttrs, InputConnection inputConnection,
			WeakReference<ComposeActivity> activityRef) {
		super(targetView, false);
		this.context = context;
		this.inputConnection = inputConnection;
		this.webView = (EditableWebView) targetView;
		this.activityRef = activityRef;
		this.inputHelper = new SpellCheckHelper(
				new WeakReference<Context>(this.context),
				new WeakReference<EditableWebView>(this.webView));
	}

	public SpellCheckHelper getInputHelper() {
		return this.inputHelper;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"setComposingText> newCurPos = " + newCursorPosition);
		}
		MailUtils.logText("EditableWebViewInputConnection", "setComposingText> text: ",
				text.toString());
		if (spellChecking) {
			if (MailSettings.debugLog) {
				Logger.debug("EditableWebViewInputConnection",
						"setComposingText> SpellCheck is running, return.");
			}
			// Kept until the running spell check completes, then re-applied.
			composingText = text;
			composingCursor = newCursorPosition;
			return false;
		} else {
			((Activity) context).runOnUiThread(new FinishSpellCheckRunnable(this));
			// The FinishSpellCheckRunnable posted just before this call switches the activity to
			// tab 2 and makes the view non-editable; the text itself is forwarded straight away.
			return inputConnection.setComposingText(text, newCursorPosition);
		}
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		if (MailSettings.debugLog)
			Logger.debug("EditableWebViewInputConnection",
					"commitText>  newCurPos = " + newCursorPosition);
		MailUtils.logText("EditableWebViewInputConnection", "commitText> text: ",
				text.toString());
		// Empty text skips the composing reset, the UI post and the spell check, and is forwarded
		// as is.
		if (TextUtils.isEmpty(text)) {
			if (MailSettings.debugLog)
				Logger.debug("EditableWebViewInputConnection",
						"commitText> text is empty.");
			return inputConnection.commitText(text, newCursorPosition);
		}
		// A commit ends any composition buffered during a spell check, so that text is dropped
		// rather than replayed by onReady.
		if (!TextUtils.isEmpty(composingText)) {
			composingText = "";
			composingCursor = 0;
		}
		ExtractedTextRequest request = new ExtractedTextRequest();
		// Only selectionStart is used below; a null result means the editor did not answer, and
		// the commit is dropped with false.
		ExtractedText et = inputConnection.getExtractedText(request, 0);
		if (et == null) {
			Logger.error("EditableWebViewInputConnection",
					"getExtractedText becomes invalid or too busy");
			return false;
		}

		int selectionStart = et.selectionStart;
		int selectionEnd = et.selectionEnd;
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "commitText> [selectionStart, end]=["
					+ selectionStart + ", " + selectionEnd + "]");
		}
		((Activity) context).runOnUiThread(new CommitTextRunnable(this));

		// A check is started only if the checker is on and the committed text contains a space or
		// is all whitespace once normalized; e.g. committing " " checks the word before the
		// cursor, committing "hello " checks "hello", and committing "a" checks nothing.
		if (SpellCheckUtils.checkSpellCheckerEnabled(this.context)
				&& (text.toString().contains(" ") || TextUtils
						.isEmpty(ComposeUtil
								.normalizeWhitespace(
										text.toString())
								.trim()))) {
			// Asks for selectionStart characters, i.e. everything from the start of the text up to
			// the cursor; flags value 1 is InputConnection.GET_TEXT_WITH_STYLES.
			CharSequence beforeCursorText = getTextBeforeCursor(selectionStart,
					1);
			MailUtils.logText("EditableWebViewInputConnection",
					"commitText> original text: ", beforeCursorText + ",");
			if (!TextUtils.isEmpty(beforeCursorText)) {
				String last = ComposeUtil.normalizeWhitespace(beforeCursorText
						.toString());
				MailUtils.logText("EditableWebViewInputConnection",
						"commitText> replaced text: ", last + ",");
				// Proceeds only when the character just before the cursor is a word character, so
				// a commit right after a space checks nothing.
				if (!Character.isWhitespace(last
						.charAt(last.length() - 1))
						&& SpellCheckUtils
								.isWordChar(last.charAt(last.length() - 1))) {

					String[] strSplit = last.split("[^a-zA-Z']");
					if (MailSettings.debugLog) {
						Logger.debug("EditableWebViewInputConnection", "commitText> space case, check last word before cursor : ");
					}
					int strLength = strSplit.length;

					if (MailSettings.verboseCharsetLog) {
						for (int i = 0; i < strLength; ++i) {
							Logger.debug("EditableWebViewInputConnection", "commitText> split string [" + i + "] =  "
									+ strSplit[i]);
						}
					}
					// split returns an empty array when every character is a separator, such as
					// "123", hence the length check.
					if (strLength > 0) {
						String lastWord = strSplit[strLength - 1].trim();
						final String wordToCheck;
						// An all-whitespace commit checks the word already typed before the
						// cursor; a commit that carries its own text checks that text trimmed.
						if (TextUtils
								.isEmpty(ComposeUtil
										.normalizeWhitespace(
												text.toString())
										.trim())) {
							wordToCheck = lastWord;
						} else {
							wordToCheck = text.toString().trim();
						}
						if (SpellCheckUtils.isWord(wordToCheck, false)) {
							final WordCheckCallback wordCheckCallback = new WordCheckCallback(
									this, wordToCheck, lastWord);
							// The flag is set before posting, so composing text that arrives
							// during the asynchronous plain-text query is buffered; lastWord goes
							// along so WordCheckCallback can cut the checked text.
							spellChecking = true;
							((Activity) context).runOnUiThread(new ValueCallbackRunnable(this, wordCheckCallback));
						}
					}
				}
			}
		}
		// The commit is forwarded whether or not a check was posted; the check itself finishes
		// later on the UI thread.
		return inputConnection.commitText(text, newCursorPosition);
	}

	@Override
	public boolean performEditorAction(int editorAction) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"performEditorAction> actionCode = " + editorAction);
		}
		return inputConnection.performEditorAction(editorAction);
	}

	@Override
	public boolean performContextMenuAction(int id) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"performContectMenuAction> id = " + id);
		}
		return inputConnection.performContextMenuAction(id);
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
		// A result without text is returned as null like a missing one, and an exception thrown by
		// the wrapped call leaves it null and is printed.
		ExtractedText extractedText = null;
		try {
			extractedText = inputConnection.getExtractedText(request, flags);
			if (extractedText != null && extractedText.text != null) {
				MailUtils.logText("EditableWebViewInputConnection",
						"getExtractedText> getExtractedText = ",
						extractedText.text.toString());
			} else {
				if (MailSettings.debugLog) {
					Logger.debug("EditableWebViewInputConnection",
							"getExtractedText> ExtractedText is null object");
				}
				extractedText = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extractedText;
	}

	@Override
	public boolean beginBatchEdit() {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"beginBatchEdit>");
		}
		return inputConnection.beginBatchEdit();
	}

	@Override
	public boolean endBatchEdit() {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "endBatchEdit>");
		}
		return inputConnection.endBatchEdit();
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"deleteSurroundingText> [beforeLength, afterLength]=["
							+ beforeLength + ", " + afterLength + "]");
		}
		((Activity) context).runOnUiThread(new ShowEditorRunnable(this));
		// ShowEditorRunnable, posted just before, makes the web view editable again on the UI
		// thread.
		return inputConnection.deleteSurroundingText(beforeLength, afterLength);
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		if (MailSettings.verboseCharsetLog) {
			Logger.debug("EditableWebViewInputConnection", "sendKeyEvent> event = " + event);
		}
		((Activity) context).runOnUiThread(new ComposeStateRunnable(this));

		// The tab-0 switch is already posted, so even when a null extracted text drops the event
		// with false, that switch still runs.
		ExtractedTextRequest request = new ExtractedTextRequest();
		ExtractedText et = inputConnection.getExtractedText(request, 0);
		if (et == null) {
			Logger.error("EditableWebViewInputConnection",
					"getExtractedText becomes invalid or too busy");
			return false;
		}
		int selectionStart = et.selectionStart;
		int selectionEnd = et.selectionEnd;
		// A key event ends any composition buffered during a spell check, as in commitText.
		if (!TextUtils.isEmpty(composingText)) {
			composingText = "";
			composingCursor = 0;
		}

		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"sendKeyEvent> [selectionStart, end]=[" + selectionStart
							+ ", " + selectionEnd + "]");
		}
		// Only an Enter key-down takes this path: it posts ResetEditorRunnable and, with the
		// checker on, checks the word before the cursor the same way commitText does for a
		// whitespace commit.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			((Activity) context).runOnUiThread(new ResetEditorRunnable(this));
			/* add for spell-check on enter case of event */
			if (SpellCheckUtils.checkSpellCheckerEnabled(this.context)) {
				// As in commitText, this reads the whole text up to the cursor with styles.
				CharSequence beforeCursorText = getTextBeforeCursor(
						selectionStart, 1);
				MailUtils
						.logText("EditableWebViewInputConnection",
								"sendKeyEvent> original text: ",
								beforeCursorText + ".");
				if (!(TextUtils.isEmpty(beforeCursorText))) {
					String last = ComposeUtil
							.normalizeWhitespace(beforeCursorText
									.toString());
					MailUtils.logText("EditableWebViewInputConnection",
							"sendKeyEvent> replaced text: ", last + ".");
					if (!Character.isWhitespace(last.charAt(last
							.length() - 1)) && SpellCheckUtils.isWordChar(last.charAt(last.length() - 1))) {

						// Same split as commitText: the last element after dropping separators is
						// the word before the cursor.
						String[] strSplit = last.split("[^a-zA-Z']");
						if (MailSettings.debugLog) {
							Logger.debug("EditableWebViewInputConnection",
									"sendKeyEvent> space case, check last word before cursor :  ");
						}
						int strLength = strSplit.length;

						if (MailSettings.verboseCharsetLog) {
							for (int i = 0; i < strLength; ++i) {
								Logger.debug("EditableWebViewInputConnection",
										"sendKeyEvent> split string [" + i
												+ "] =  " + strSplit[i]);
							}
						}
						if (strLength > 0) {
							String lastWord = strSplit[strLength - 1].trim();
							// There is no committed text here, so KeyWordCallback receives
							// lastWord alone.
							if (SpellCheckUtils.isWord(lastWord, false)) {
								final KeyWordCallback keyWordCallback = new KeyWordCallback(
										this, lastWord);
								spellChecking = true;
								((Activity) context).runOnUiThread(new ValueCallbackRunnable2(this, keyWordCallback));
							}
						}
					}
				}
			}
		}
		// A Delete key-down posts EnableEditorRunnable, making the view editable again after
		// commits and Enter marked it non-editable.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			((Activity) context).runOnUiThread(new EnableEditorRunnable(this));
		}
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"sendKeyEvent> do nothing, super sendKeyEvent");
		}
		return inputConnection.sendKeyEvent(event);
	}

	@Override
	public boolean finishComposingText() {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"finishComposingText>");
		}
		((Activity) context).runOnUiThread(new NotifyComposeRunnable(this));
		// NotifyComposeRunnable, posted just before, switches the activity to tab 0.
		return inputConnection.finishComposingText();
	}

	@Override
	public boolean setSelection(int start, int end) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "setSelection> start: " + start + ", end: " + end);
		}
		return inputConnection.setSelection(start, end);
	}

	@Override
	public boolean setComposingRegion(int start, int end) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "setComposingRegion> start: " + start + ", end: " + end);
		}
		return inputConnection.setComposingRegion(start, end);
	}

	@Override
	public boolean clearMetaKeyStates(int states) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "clearMetaKeyStates> states: " + states);
		}
		return inputConnection.clearMetaKeyStates(states);
	}

	@Override
	public boolean commitCompletion(CompletionInfo text) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "commitCompletion");
		}
		return inputConnection.commitCompletion(text);
	}

	@Override
	public boolean commitCorrection(CorrectionInfo correctionInfo) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "commitCorrection");
		}
		return inputConnection.commitCorrection(correctionInfo);
	}

	@Override
	public int getCursorCapsMode(int reqModes) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "getCursorCapsMode> reqModes: " + reqModes);
		}
		return inputConnection.getCursorCapsMode(reqModes);
	}

	@Override
	public CharSequence getTextBeforeCursor(int length, int flags) {
		CharSequence text = inputConnection
				.getTextBeforeCursor(length, flags);
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "getTextBeforeCursor> length = " + length
					+ ",  flags = " + flags);
		}
		return text;
	}

	@Override
	public CharSequence getSelectedText(int flags) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "getSelectedText> flags" + flags);
		}
		return inputConnection.getSelectedText(flags);
	}

	@Override
	public CharSequence getTextAfterCursor(int length, int flags) {
		CharSequence text = inputConnection
				.getTextAfterCursor(length, flags);
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection", "getTextAfterCursor> length = " + length
					+ ",  flags = " + flags);
		}
		return text;
	}

	@Override
	public boolean performPrivateCommand(String action, Bundle data) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"performPrivateCommand>  action = " + action
							+ ",  data = " + data);
		}
		return inputConnection.performPrivateCommand(action, data);
	}

	@Override
	public boolean reportFullscreenMode(boolean enabled) {
		if (MailSettings.debugLog) {
			Logger.debug("EditableWebViewInputConnection",
					"reportFullscreenMode> enabled = " + enabled);
		}
		return inputConnection.reportFullscreenMode(enabled);
	}

	/**
	 * A second call does nothing; afterwards getInputHelper returns null.
	 */
	public void release() {
		if (inputHelper != null) {
			this.inputHelper.release();
			this.inputHelper = null;
		}
	}
}
