// Stand-in for the device maker's pull-to-refresh callback under its shrunk name (com.htc.lib1.cc.widget.ce): told of the
// pull progress (a), the start of a pull (a()), its cancel (b), the refresh (c) and the release point (d).
package com.htc.lib1.cc.widget;

public interface ce {
    void a(int progress, int available);

    void a();

    void b();

    void c();

    void d();
}
