/*
 * Declares a callback that receives one integer item mode.
 */
package com.htc.lib1.popup.widget;

interface ItemModeListener {
    void notifyItemMode(int i);
}
