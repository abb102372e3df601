/*
 * Lists what an editor view provides to the compose screen. Callers can read state such as font
 * size, HTML, cursor offset, selection start and scale. They can change mode, focus, height,
 * selection, spell check and visibility, insert images and links, and post or dispatch Message
 * objects. Nothing is implemented here, so every rule about ranges, units or null input comes from
 * the implementing class.
 */
package com.htc.android.mail.compose;

import android.graphics.Rect;
import android.os.Message;

import com.htc.android.mail.widget.ComposeResizeView;

public interface ComposeEditorListener {
    public int getFontSize();
    public boolean isReadOnly();
    public boolean isLoading();
    public void setShowToolbar(boolean state);
    public void setEditable(boolean state);
    public void requestFocus();
    public void setHeight(int h);
    public void refresh();
    public void scrollToEnd();
    public boolean isEmbeddedImage(String str);
    public String[] getAllUris();
    public void setComposeMode(boolean state);
    public String getHtml();
    public int getCursorOffset();
    public float getScale();
    public void setScrollY(int y);
    public void onPause2();
    public void loadUrl(String url);
    public boolean hasSelection();
    public void showKeyboard();
    public void hideKeyboard();
    public boolean isDirty();
    public void insertImageAt(String uriString, int width, int height);
    /**
     * Takes the resize view, the width and height limits as strings rather than numbers, and the
     * image's current Rect.
     */
    public void showImageOverlay(ComposeResizeView resizeView, String maxWidth, String maxHeight, Rect imageRect);
    public void insertLink(String url);
    public void setSpellCheck(boolean enable);
    public void setVisible(boolean visible);
    public void setSelection(int currentCursorIndex);
    public void setPendingSave(boolean bSave);
    public void replaceText(String replace, String with);
    public void clear();
    public void setFontSize(int fontSize);
    /**
     * Both postMessage and dispatchMessage take a Message; this interface does not define how the
     * two differ.
     */
    public void postMessage(Message m);
    public void setTitle2(String suggestion);
    public int getSelectionStart();
    public void dispatchMessage(Message msg);
}
