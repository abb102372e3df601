/*
 * Page-change listener for the tab pager that leaves batch mode, clearing the selection, when a
 * drag starts or the pager settles. The page-selected and scroll-offset callbacks do nothing. When
 * isChinaSense is true, every state change is skipped.
 */
package com.htc.android.mail;

import com.htc.lib1.cc.view.viewpager.HtcViewPager;

class TabPageChangeListener implements HtcViewPager.h {
    final MailListFragment owner;

    TabPageChangeListener(MailListFragment fragment) {
        owner = fragment;
    }

    @Override
    public void a(int position) {
    }

    @Override
    public void a(int position, float offset, int offsetPixels) {
    }

    @Override
    public void b(int state) {
        if (DeviceUtils.isChinaSense()) {
            if (MailListFragment.DEBUG)
                Logger.debug("MailList", "CS:onPageScrollStateChanged skip>"
                        + state);
            return;
        }

        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "onPageScrollStateChanged>" + state);

        // States follow the inline labels: 1 dragging, 0 idle, 2 settling. Only idle and settling
        // reach the final IDLE log, while dragging and any other code return early.
        switch (state) {

            case 1: // dragging
                if (owner.cmdBar.isBatchMode()) {
                    if (MailListFragment.DEBUG)
                        Logger.debug("MailList",
                                "clear selecion before switch tab>");
                    owner.exitBatchMode(false);
                }
                return;

            case 0: // idle
                break;

            case 2: // settling
                if (owner.cmdBar.isBatchMode()) {
                    if (MailListFragment.DEBUG)
                        Logger.debug("MailList",
                                "clear selecion before switch tab>");
                    owner.exitBatchMode(false);
                }
                break;

            default:
                return;
        }

        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "IDLE>");
    }
}
