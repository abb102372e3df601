// Stand-in for the device maker's older list separation rule (com.htc.widget.HtcListItemSeparable): a row's tag tells
// whether a separator goes between it and the given next row's tag.
package com.htc.widget;

public interface HtcListItemSeparable {
    boolean shouldSeparate(Object nextItem);
}
