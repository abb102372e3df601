/*
 * Drives a text-selection action mode over an EditableWebView. Creating the mode flags the compose
 * activity, resets the selection info and builds a SelModeReceiver, which the editor fills when
 * getContentRect is called; the receiver replaces `selection` and invalidates the mode when the
 * selection kind changes. performActionItem treats an integer as an ActionItem position and sends
 * the matching command to the editor, or for image items asks the activity to edit the image
 * described by the last stored selection. Every entry point first reads the weakly held activity
 * and stops if it is gone, finishing or cancelled. Destroying the mode clears the flag and returns
 * to tab 0.
 */
package com.htc.android.mail.compose;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;

import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ThemeColors;

import java.lang.ref.WeakReference;

public class SelActionModeCallback implements android.view.ActionMode.Callback {

	/**
	 * The activity is held only weakly, so each callback has to fetch it again and stop once it
	 * has been collected.
	 */
	public SelActionModeCallback(EditableWebView displayEditor, WeakReference<ComposeActivity> activity) {
		editor = displayEditor;
		activityRef = activity;
	}
	private EditableWebView editor;
	/**
	 * Package-private so SelModeReceiver can read the activity through the same weak reference.
	 */
	WeakReference<ComposeActivity> activityRef;
	/**
	 * Last selection info seen. SelModeReceiver replaces it when the reported index changes, and
	 * the image items in performActionItem read it. It stays null until onCreateActionMode runs.
	 */
	JavaScriptHelper.ImageInfo selection;
	/**
	 * Built in onCreateActionMode; getContentRect hands it to the editor, so that call must come
	 * after the mode is created.
	 */
	private ValueCallback<JavaScriptHelper.ImageInfo> selectionCallback;

	/**
	 * Each constant's id equals its ordinal, 0 through 42. performActionItem looks items up by
	 * position in values(), so any new constant must keep that order and numbering.
	 */
	public enum ActionItem {
		NONE(0),
		SELECTALL(1),
		COPY(2),
		CUT(3),
		PASTE(4),
		FONT_STYLE(5),
		HIGHLIGHT(6),
		IMAGE_EDITING(7),
		HIGHLIGHT_RED(8),
		HIGHLIGHT_GREEN(9),
		HIGHLIGHT_BLUE(10),
		HIGHLIGHT_YELLOW(11),
		HIGHLIGHT_NONE(12),
		FONT_SIZE(13),
		FONT_SIZE_LARGEST(14),
		FONT_SIZE_LARGE(15),
		FONT_SIZE_MEDIUM(16),
		FONT_SIZE_SMALL(17),
		FONT_COLOR(18),
		FONT_COLOR_RED(19),
		FONT_COLOR_GREEN(20),
		FONT_COLOR_BLUE(21),
		FONT_COLOR_YELLOW(22),
		FONT_COLOR_BLACK(23),
		FONT_COLOR_GRAY(24),
		FONT_COLOR_WHITE(25),
		FONT_FORMAT(26),
		FONT_FORMAT_BOLD(27),
		FONT_FORMAT_ITALIC(28),
		FONT_FORMAT_UNDERLINE(29),
		FONT_ALIGNMENT(30),
		FONT_ALIGNMENT_LEFT(31),
		FONT_ALIGNMENT_JUSTIFY(32),
		FONT_ALIGNMENT_RIGHT(33),
		IMAGE_RESIZE(34),
		IMAGE_REPLACE(35),
		IMAGE_REMOVE(36),
		IMAGE_VIEW(37),
		IMAGE_DRAW(38),
		ORDER_LIST(39),
		UNORDER_LIST(40),
		INDENT_LIST(41),
		OUTDENT_LIST(42);

		private final int id;

		ActionItem(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	private final int menuItemIdOne = 3;
	private final int menuItemIdTwo = 4;
	private final int menuItemIdThree = 5;
	private final int menuItemIdFour = 6;
	           
	@Override          
	public boolean onCreateActionMode(final ActionMode mode, Menu menu) {

		if (DebugFlags.debugLog) {
			Logger.debug("SelActionModeCallback", "onCreateActionMode> menu.length = " + menu.size());
		}
		ComposeActivity activity = activityRef.get();
		// Returning false here makes the framework abandon the action mode, so the activity is
		// never flagged once it is gone, finishing or cancelled.
		if (activity == null || activity.isFinishing() || activity.cancelled) {
			if (DebugFlags.debugLog) {
				Logger.debug("SelActionModeCallback", "onCreateActionMode> ComposeActivity is finishing");
			}
			return false;
		}

		activity.setInsetActionMode(true);

		// A new info object for this mode, so the editor's first report is compared against it and
		// not against a previous mode's selection.
		selection = new JavaScriptHelper.ImageInfo();
		selectionCallback = createSelectionCallback(mode, menu);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		if (DebugFlags.debugLog) {
			Logger.debug("SelActionModeCallback", "onPrepareActionMode> menu.length = " + menu.size());
		}

		// Returning false tells the framework the menu was not changed.
		return false;
	}

	// Asks the editor for the current selection info.
	public void getContentRect(ActionMode mode, View view, Rect outRect) {
		if (DebugFlags.debugLog) {
			Logger.debug("SelActionModeCallback", "onGetContentRect> " + mode);
		}

		// The editor replies through the SelModeReceiver made in onCreateActionMode.
		editor.getContentInfo(selectionCallback);
	}          
           
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (DebugFlags.debugLog) {
			Logger.debug("SelActionModeCallback", "onActionItemClicked>");
		}

		// Reports every click as handled without acting on it; editing commands run through
		// performActionItem.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (DebugFlags.debugLog) {
			Logger.debug("SelActionModeCallback", "onDestroyActionMode> " + mode);
		}

		ComposeActivity activity = activityRef.get();
		if (activity == null || activity.isFinishing() || activity.cancelled) {
			if (DebugFlags.debugLog) {
				Logger.debug("SelActionModeCallback", "onDestroyActionMode> ComposeActivity is finishing");
			}
			return;
		}

		// Undoes the flag set in onCreateActionMode and goes back to tab 0, the tab
		// SelModeReceiver also picks for a selection whose index is not 1.
		activity.setInsetActionMode(false);
		activity.setCurrentTab(0);
	}

	// Receives the selection info reported by the editor.
	private ValueCallback<JavaScriptHelper.ImageInfo> createSelectionCallback(
			final ActionMode mode, final Menu menu) {

		return new SelModeReceiver(this, mode);
	}

	/**
	 * Takes the argument as an ActionItem position; for example, 21 selects FONT_COLOR_BLUE.
	 * Returns false for an out-of-range value, for a gone or finishing activity, and for items
	 * with no case below. Image items return true even when they do nothing.
	 */
	public boolean performActionItem(int clickActionMode) {
		boolean result = true;

		if (DebugFlags.debugLog) {
			Logger.debug("SelActionModeCallback", "clickActionMode = " + clickActionMode);
		}

		// Values at or past the constant count of 43, and -1, are turned away before values() is
		// indexed.
		if (clickActionMode >= ActionItem.values().length || clickActionMode == -1) {
			return false;
		}

        ComposeActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.cancelled) {
            if (DebugFlags.debugLog) {
                Logger.debug("SelActionModeCallback", "clickActionMode> ComposeActivity is finishing");
            }
            return false;
        }
        ActionItem value = ActionItem.values()[clickActionMode];
        // Each handled case first calls setEditable(false), then passes the editor a command name
        // and an optional value; toggle-style commands such as bold pass null.
        switch (value) {
        case HIGHLIGHT_NONE:
            editor.setEditable(false);
            // Highlight-none sends a white highlight colour and not a separate clear command.
            editor.setLinkText("hiliteColor", "ffffff");
            break;
        case HIGHLIGHT_RED:
            editor.setEditable(false);
            // substring(2) drops the first two hex digits; for an eight-digit ARGB value such as
            // 0xFF336699 that leaves "336699", the RGB part the command receives.
            editor.setLinkText("hiliteColor", Integer.toHexString(ThemeColors.COLOR_RED).substring(2));
            break;
        case HIGHLIGHT_GREEN:
            editor.setEditable(false);
            editor.setLinkText("hiliteColor", Integer.toHexString(ThemeColors.COLOR_GREEN).substring(2));
            break;
        case HIGHLIGHT_BLUE:
            editor.setEditable(false);
            editor.setLinkText("hiliteColor", Integer.toHexString(ThemeColors.COLOR_BLUE).substring(2));
            break;
        case HIGHLIGHT_YELLOW:
            editor.setEditable(false);
            editor.setLinkText("hiliteColor", Integer.toHexString(ThemeColors.COLOR_YELLOW).substring(2));
            break;
        case FONT_SIZE_LARGEST:
            editor.setEditable(false);
            // The four size items map to the strings 6, 5, 4 and 3, from largest down to small.
            editor.setLinkText("fontSize", "6");
            break;
        case FONT_SIZE_LARGE:
            editor.setEditable(false);
            editor.setLinkText("fontSize", "5");
            break;
        case FONT_SIZE_MEDIUM:
            editor.setEditable(false);
            editor.setLinkText("fontSize", "4");
            break;
        case FONT_SIZE_SMALL:
            editor.setEditable(false);
            editor.setLinkText("fontSize", "3");
            break;
        case FONT_COLOR_WHITE:
            editor.setEditable(false);
            editor.setLinkText("foreColor", Integer.toHexString(ThemeColors.COLOR_WHITE).substring(2));
            break;
        case FONT_COLOR_RED:
            editor.setEditable(false);
            editor.setLinkText("foreColor", Integer.toHexString(ThemeColors.COLOR_RED).substring(2));
            break;
        case FONT_COLOR_GREEN:
            editor.setEditable(false);
            editor.setLinkText("foreColor", Integer.toHexString(ThemeColors.COLOR_GREEN).substring(2));
            break;
        case FONT_COLOR_YELLOW:
            editor.setEditable(false);
            editor.setLinkText("foreColor", Integer.toHexString(ThemeColors.COLOR_YELLOW).substring(2));
            break;
        case FONT_COLOR_GRAY:
            editor.setEditable(false);
            editor.setLinkText("foreColor", Integer.toHexString(ThemeColors.COLOR_GRAY).substring(2));
            break;
        case FONT_COLOR_BLACK:
            editor.setEditable(false);
            editor.setLinkText("foreColor", Integer.toHexString(ThemeColors.COLOR_BLACK).substring(2));
            break;
        case FONT_COLOR_BLUE:
            editor.setEditable(false);
            editor.setLinkText("foreColor", Integer.toHexString(ThemeColors.COLOR_BLUE).substring(2));
            break;
        case FONT_FORMAT_BOLD:
            editor.setEditable(false);
            editor.setLinkText("bold", null);
            break;
        case FONT_FORMAT_ITALIC:
            editor.setEditable(false);
            editor.setLinkText("italic", null);
            break;
        case FONT_FORMAT_UNDERLINE:
            editor.setEditable(false);
            editor.setLinkText("underline", null);
            break;
        case FONT_ALIGNMENT_LEFT:
            editor.setEditable(false);
            editor.setLinkText("justifyleft", null);
            break;
        case FONT_ALIGNMENT_JUSTIFY:
            editor.setEditable(false);
            editor.setLinkText("justifyCenter", null);
            break;
        case FONT_ALIGNMENT_RIGHT:
            editor.setEditable(false);
            editor.setLinkText("justifyRight", null);
            break;
        case IMAGE_RESIZE:
            editor.setEditable(false);
            // Image items act only when the last stored selection has index 1, the case in which
            // SelModeReceiver shows tab 1. Each passes the stored source, id and rectangle with
            // its own request code, and otherwise only logs.
            if (selection != null && selection.index == 1) {
                activity.doImageEditing(selection.imageSrc, selection.imageId, selection.imageRect,
                        7401);
            } else if (DebugFlags.debugLog) {
                Logger.debug("SelActionModeCallback", "IMAGE_RESIZE> Unexpected onActionItemClicked: " + clickActionMode);
            }
            break;
        case IMAGE_REMOVE:
            editor.setEditable(false);
            if (selection != null && selection.index == 1) {
                activity.doImageEditing(selection.imageSrc, selection.imageId, selection.imageRect,
                        7405);
            } else if (DebugFlags.debugLog) {
                Logger.debug("SelActionModeCallback", "IMAGE_REMOVE> Unexpected onActionItemClicked: " + clickActionMode);
            }
            break;
        case IMAGE_REPLACE:
            editor.setEditable(false);
            if (selection != null && selection.index == 1) {
                activity.doImageEditing(selection.imageSrc, selection.imageId, selection.imageRect,
                        7402);
            } else if (DebugFlags.debugLog) {
                Logger.debug("SelActionModeCallback", "IMAGE_REPLACE> Unexpected onActionItemClicked: " + clickActionMode);
            }
            break;
        case IMAGE_VIEW:
            editor.setEditable(false);
            if (selection != null && selection.index == 1) {
                activity.doImageEditing(selection.imageSrc, selection.imageId, selection.imageRect,
                        7404);
            } else if (DebugFlags.debugLog) {
                Logger.debug("SelActionModeCallback", "IMAGE_VIEW> Unexpected onActionItemClicked: " + clickActionMode);
            }
            break;
        case IMAGE_DRAW:
            editor.setEditable(false);
            if (selection != null && selection.index == 1) {
                activity.doImageEditing(selection.imageSrc, selection.imageId, selection.imageRect,
                        7403);
            } else if (DebugFlags.debugLog) {
                Logger.debug("SelActionModeCallback", "IMAGE_DRAW> Unexpected onActionItemClicked: " + clickActionMode);
            }
            break;
        case ORDER_LIST:
            editor.setEditable(false);
            editor.setLinkText("insertorderedlist", null);
            break;
        case UNORDER_LIST:
            editor.setEditable(false);
            editor.setLinkText("insertUnorderedList", null);
            break;
        case INDENT_LIST:
            editor.setEditable(false);
            editor.setLinkText("indent", null);
            break;
        case OUTDENT_LIST:
            editor.setEditable(false);
            editor.setLinkText("outdent", null);
            break;
        // Reached by NONE, SELECTALL, COPY, CUT, PASTE, FONT_STYLE, HIGHLIGHT, IMAGE_EDITING,
        // FONT_SIZE, FONT_COLOR, FONT_FORMAT and FONT_ALIGNMENT, which all return false.
        default:
            result = false;
            if (DebugFlags.debugLog) {
                Logger.debug("SelActionModeCallback", "no implemented, itemid = " + value.getId());
            }
        }
		return result;
	}

}
