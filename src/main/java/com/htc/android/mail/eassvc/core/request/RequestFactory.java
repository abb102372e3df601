package com.htc.android.mail.eassvc.core.request;

import android.os.Bundle;
import android.os.ConditionVariable;

import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.core.EasRequest;

/**
 * Builds the requests of the Exchange commands that take more than a few parameters.
 */
public class RequestFactory {

    /** A request of the command for the account, at the app's priority. */
    public static EasRequest createRequest(ExchangeSyncSources src, int command) {
        EasRequest request = new EasRequest();
        request.syncSources = src;
        // A null src still gives a request, with null syncSources and accountId left at
        // EasRequest's default.
        if (src != null) {
            request.accountId = src.account.accountId;
        }
        request.type = 3;
        request.command = command;
        request.priority = 3;
        request.origin = 3;
        request.params = new Bundle();
        return request;
    }

    /**
     * Sending a draft. With wait set the request queues behind the account's syncs and the caller
     * waits on its completion; otherwise it runs at once in the caller's thread.
     */
    public static EasRequest createSendMailRequest(ExchangeSyncSources src, long draftId, boolean wait, boolean saveInSent, int priority) {
        EasRequest request = createRequest(src, 20);
        // Replaces the default priority that createRequest set.
        request.priority = priority;
        request.params.putLong("parameter.mail.draft_id", draftId);
        request.params.putBoolean("parameter.mail.save_in_sent", saveInSent);
        if (wait) {
            // Created closed, so a caller that blocks on it waits until the request opens it.
            request.completion = new ConditionVariable(false);
        }
        return request;
    }

    /** The answer to a meeting request; null without an account. */
    public static EasRequest createMeetingResponseRequest(ExchangeSyncSources src, String collectionId, String requestId, int response) {
        // Unlike createSendMailRequest, this builder and createEmptyFolderRequest refuse a null
        // src instead of building a request with no account.
        if (src == null) {
            return null;
        }
        EasRequest request = createRequest(src, 50);
        request.params.putString("parameter.collection_id", collectionId);
        request.params.putString("parameter.meeting.request_id", requestId);
        request.params.putInt("parameter.meeting.response", response);
        return request;
    }

    /** Emptying a folder on the server; null without an account. */
    public static EasRequest createEmptyFolderRequest(ExchangeSyncSources src, String folderId) {
        if (src == null) {
            return null;
        }
        EasRequest request = createRequest(src, 51);
        request.params.putString("parameter.collection_id", folderId);
        // Subfolders are always deleted too; callers have no way to ask otherwise.
        request.params.putBoolean("parameter.delete_subfolders", true);
        return request;
    }
}
