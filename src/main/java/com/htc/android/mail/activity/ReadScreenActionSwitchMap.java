/*
 * Fills a table once, when the class initializes, that gives each listed ReadScreenAction constant
 * a fixed number from 1 to 20. Each entry is written at the slot of whatever ordinal the constant
 * has at runtime, so the numbers stay the same even if the enum's constants are reordered.
 */
package com.htc.android.mail.activity;

import com.htc.android.mail.util.ReadScreenUtil;

// Maps ReadScreenAction ordinals to the case indexes used by switch statements over that enum.
class ReadScreenActionSwitchMap {
    /**
     * The array is sized by values().length, so every ordinal has a slot. Slots for constants not
     * assigned below stay 0, a value none of the assignments uses.
     */
    static final int[] $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction = new int[ReadScreenUtil.ReadScreenAction.values().length];

    static {
        // Each assignment sits in its own try block, so a constant missing from the loaded
        // ReadScreenAction raises NoSuchFieldError for that entry alone. The error is swallowed,
        // that slot stays 0, and the remaining entries are still filled.
        try {
            // For example, if previousMail has ordinal 0, slot 0 gets 1. The numbers follow the
            // order of these blocks, not the enum's declaration order.
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.previousMail.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.reply.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.replyAll.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.forward.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.moveTo.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.delete.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.markReadUnread.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.saveAsTask.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.print.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        // These numbers are separate from the codes 11 to 15 that the meeting click listeners pass
        // to ActionPendingPermissionRunnable. For instance, accept is 10 here while the accept
        // listener passes 14.
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.accept.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.decline.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.tentative.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.proposeTime.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.forwardMeeting.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.removeFromCalendar.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.setFlag.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.markReadAll.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.markUnreadAll.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.moveAllTo.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        // deleteAll takes the last number, 20. A constant added to the enum gets a nonzero slot
        // only if it has its own block here.
        try {
            $SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[ReadScreenUtil.ReadScreenAction.deleteAll.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
    }
}
