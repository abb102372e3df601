/*
 * Shows or hides the soft keyboard for a view and, through KeyboardVisibilityObserver, reports
 * when the keyboard appears, disappears or changes height. The observer holds the listener and the
 * last known visibility. KeyboardLayoutListener reads and updates both on each layout of the
 * attached root view.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.compose.ComposeUtil;

public class ImeUtil {
    /**
     * Sixteen consecutive request codes, from 7000 to 7015.
     */
    public static int requestCodeA = 7000;
    public static int requestCodeB = 7001;
    public static int requestCodeC = 7002;
    public static int requestCodeD = 7003;
    public static int requestCodeE = 7004;
    public static int requestCodeF = 7005;
    public static int requestCodeG = 7006;
    public static int requestCodeH = 7007;
    public static int requestCodeI = 7008;
    public static int requestCodeJ = 7009;
    public static int requestCodeK = 7010;
    public static int requestCodeL = 7011;
    public static int requestCodeM = 7012;
    public static int requestCodeN = 7013;
    public static int requestCodeO = 7014;
    public static int requestCodeP = 7015;

    public static class KeyboardVisibilityObserver {
        OnKeyboardVisibilityListener listener;
        /**
         * Starts false, and KeyboardLayoutListener flips it only on transitions, so repeated
         * layouts in the same state send no duplicate visibility events.
         */
        boolean keyboardVisible;

        public KeyboardVisibilityObserver() {
            this.keyboardVisible = false;
        }

        /**
         * Each call adds another layout listener to root, all sharing this observer's state.
         * setListener may come before or after, because the listener is looked up on every layout.
         */
        public KeyboardVisibilityObserver attach(Context context, View root) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(this, root, context));
            return this;
        }

        public KeyboardVisibilityObserver setListener(OnKeyboardVisibilityListener listener) {
            this.listener = listener;
            return this;
        }
    }

    public interface OnKeyboardVisibilityListener {
        void onHeightChanged(int i);

        void onVisibilityChanged(boolean z);
    }

    /**
     * A null context or view is only logged and nothing else happens. Showing asks for the
     * keyboard on the view itself, while hiding goes through the view's window token.
     */
    public static void setSoftInputVisible(Context ctx, View view, boolean show) {
        if (DebugFlags.debugLog) {
            Logger.debug("ImeUtil", "requestSip> view:" + view + ", visible: " + show);
        }
        if (ctx == null) {
            Logger.warn("ImeUtil", "requestSip> context is null.");
        } else if (view == null) {
            Logger.warn("ImeUtil", "requestSip> view is null.");
        } else {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService("input_method");
            if (show) {
                ComposeUtil.logWithTimestamp("requestSIP");
                ((InputMethodManager) ctx.getSystemService("input_method")).showSoftInput(view, 0);
                return;
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
