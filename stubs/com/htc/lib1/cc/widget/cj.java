// Stand-in for the device maker's swipe-to-refresh kit under its shrunk name (com.htc.lib1.cc.widget.cj): b_2 is its
// callback, told of the swipe progress (a), the start of a swipe (a()), the refresh (b) and the release point (c).
package com.htc.lib1.cc.widget;

public final class cj {

    private cj() {
    }

    public interface b_2 {
        void a(int swipingProgress, int swipedProgress);

        void a();

        void b();

        void c();
    }
}
