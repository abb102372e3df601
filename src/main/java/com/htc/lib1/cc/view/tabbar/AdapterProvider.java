/*
 * Interface through which an object hands out its TabReorderList adapter.
 */
package com.htc.lib1.cc.view.tabbar;

public interface AdapterProvider {
    TabReorderList.Adapter getAdapter();
}
