// Stand-in for the device maker's automated-test event (com.htc.lib1.autotest.middleware.CSREvent): the text of an
// event a test harness sends, such as "enableThreadView|true".
package com.htc.lib1.autotest.middleware;

public class CSREvent {

    private final String text;

    public CSREvent(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
