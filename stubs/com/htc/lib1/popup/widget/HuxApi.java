// Stand-in for the device maker's scroll curve (com.htc.lib1.popup.widget.HuxApi): an easing function that FlingScroller
// can follow, in the usual form (x, elapsed time, start, change, duration) giving the position.
package com.htc.lib1.popup.widget;

public interface HuxApi {
    float interpolate(float x, float time, float start, float change, float duration);
}
