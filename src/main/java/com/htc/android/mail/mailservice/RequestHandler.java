/*
 * Applies mail actions that arrive as Handler messages, each carrying a Request whose extras hold
 * mailboxes, message lists and optional message ids. handleMessageInternal picks the action by
 * msg.what (move, delete, empty, mark unread, mark read, flag), runs it on the account's
 * LocalStore, announces each touched message through the static broadcaster, notifies content URIs
 * for the account mailbox and any matching combined mailbox, and finally enqueues the Request on
 * the owner's requestQueue. handleMessage wraps that call so the owner's requestTracker marks the
 * request done whether processing returns or throws.
 */
package com.htc.android.mail.mailservice;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.android.mail.Account;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailShortcut;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.NewMailNotification;
import com.htc.android.mail.Request;
import com.htc.android.mail.database.ExchangeLocalStore;
import com.htc.android.mail.database.LocalStore;
import com.htc.android.mail.eassvc.pim.EASMoveItems;

import java.util.ArrayList;
import java.util.Iterator;

/* package */ class RequestHandler implements Handler.Callback {
    /**
     * Supplies the context, content resolver, request queue and tracker, plus
     * getCombinedMailboxId, notifyMailboxChange and updateUnreadCount, which the cases below call.
     */
    final ControllerService2 owner;

    RequestHandler(ControllerService2 owner) {
        super();
        this.owner = owner;
    }

    /**
     * markDone is reached on both paths: inside the catch before the rethrow, and after a normal
     * return, so a request never stays tracked because its action failed. Returning true tells the
     * Handler the message was consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            this.handleMessageInternal(msg);
        } catch (Throwable error) {
            Request request = ((Request) msg.obj);
            this.owner.requestTracker.markDone(request);
            // Rethrowing the caught Throwable keeps the original exception; Java's precise rethrow
            // lets this compile because handleMessageInternal declares no checked exceptions.
            throw error;
        }

        Request request = ((Request) msg.obj);
        this.owner.requestTracker.markDone(request);
        return true;
    }

    /**
     * Expects msg.obj to be a Request with non-null extras. When getAccount returns null nothing
     * is applied and nothing is enqueued; the caller still marks the request done.
     */
    public void handleMessageInternal(Message msg) {
        // Runs before the account lookup, so the service is started even when the message is then
        // ignored.
        ControllerService.startServiceIfStopped();
        Request request = ((Request) msg.obj);
        Bundle extras = request.extras;
        Account account = request.getAccount(this.owner.context);
        if (account != null) {
            // localStore may be null; every case then logs under debugLog, skips the store call,
            // and still performs its broadcasts and notifications.
            LocalStore localStore = LocalStore.getInstance(this.owner.context, account);
            // Optional; when null, the per-case MessageChangeNotifier calls are skipped.
            long[] messageIds = extras.getLongArray("messageIdArray");
            // 0 means enqueue unconditionally. Only the protocol-4 delete with a present store
            // sets it to 1, which makes the final step skip the enqueue when the queue already
            // holds a request for the same account and msg.what.
            int checkDuplicate = 0;
            switch (msg.what) {
                // Moves MailMessageList from FromMailbox to ToMailbox, then refreshes both sides.
                case 2: {
                    ArrayList messages;
                    Mailbox toMailbox;
                    Mailbox fromMailbox;
                    boolean syncToRemote;
                    // Protocol-4 accounts use moveMessagesEas, which is handed a fresh
                    // EASMoveItems; that object is put back into extras under EASMoveItems even
                    // when localStore is null and the move was skipped. syncToRemote defaults to
                    // true when the extra is absent.
                    if (account.getProtocol() == 4) {
                        fromMailbox = (Mailbox) extras.getParcelable("FromMailbox");
                        toMailbox = (Mailbox) extras.getParcelable("ToMailbox");
                        messages = extras.getParcelableArrayList("MailMessageList");
                        syncToRemote = extras.getBoolean("syncToRemote", true);
                        EASMoveItems moveItems = new EASMoveItems();
                        if (localStore != null) {
                            localStore.moveMessagesEas(fromMailbox, messages, toMailbox, moveItems, syncToRemote);
                        } else if (MailSettings.debugLog) {
                            Logger.info("EmailServiceController",
                                    ("handleMessageInternal>> Server is Exchange, localstore is null with message : " + msg.what));
                        }

                        extras.putParcelable("EASMoveItems", moveItems);
                    } else {
                        fromMailbox = (Mailbox) extras.getParcelable("FromMailbox");
                        messages = extras.getParcelableArrayList("MailMessageList");
                        toMailbox = (Mailbox) extras.getParcelable("ToMailbox");
                        if (localStore != null) {
                            localStore.moveMessages(fromMailbox, messages, toMailbox);
                            syncToRemote = true;
                        } else {
                            if (MailSettings.debugLog) {
                                Logger.info("EmailServiceController",
                                        ("handleMessageInternal>> localstore is null with message : " + msg.what));
                            }
                            syncToRemote = true;
                        }
                    }

                    // Each moved message is announced with a DELETE key.
                    Iterator iterator = messages.iterator();
                    while (iterator.hasNext()) {
                        MailMessage message = (MailMessage) iterator.next();
                        ControllerBinder.broadcaster.notifyKeyValue("DELETE", message.id);
                    }

                    // getCombinedMailboxId returns -1 when no combined mailbox matches the type,
                    // e.g. a -1 here skips the combined notification and only the per-account URIs
                    // change. Combined URIs use Long.MAX_VALUE in the account-id slot.
                    long fromCombinedId = this.owner.getCombinedMailboxId(fromMailbox.getType());
                    if (fromCombinedId != -1L) {
                        // The source side is notified on its threadParent path, while the
                        // destination combined mailbox below gets its plain URI.
                        Uri combinedUri = MailUtils.getMailboxUriWithPath(Long.MAX_VALUE, fromCombinedId, "threadParent");
                        this.owner.contentResolver.notifyChange(combinedUri, null, false);
                    }

                    this.owner.notifyMailboxChange(account.getAccountId(), fromMailbox.getMailboxId(), "threadParent");
                    Uri mailboxUri = MailUtils.getMailboxUri(account.getAccountId(), toMailbox.getMailboxId());
                    this.owner.contentResolver.notifyChange(mailboxUri, null, false);
                    long toCombinedId = this.owner.getCombinedMailboxId(toMailbox.getType());
                    if (toCombinedId != -1L) {
                        Uri combinedUri = MailUtils.getMailboxUri(Long.MAX_VALUE, toCombinedId);
                        this.owner.contentResolver.notifyChange(combinedUri, null, false);
                    }

                    this.owner.notifyMailboxChange(account.getAccountId(), toMailbox.getMailboxId(), null);
                    // shortcutMode 2 clears the inline notification, 1 refreshes the shortcut, any
                    // other value does neither.
                    if (NewMailNotification.shortcutMode == 2) {
                        NewMailNotification.clearNotificationInLine(this.owner.context, account.getAccountId());
                    } else if (NewMailNotification.shortcutMode == 1) {
                        MailShortcut.refresh(this.owner.context, account.getAccountId());
                    }

                    // Only the source mailbox's unread count is recomputed.
                    this.owner.updateUnreadCount(account, fromMailbox.getMailboxId());
                    if (messageIds != null) {
                        // The key is removed from extras before the removal notice goes out; the
                        // ids are still held in messageIds for the call.
                        extras.putLongArray("messageIdArray", null);
                        MailSettings.MessageChangeNotifier.notifyMessagesRemoved(this.owner.context,
                                account.getAccountId(), messageIds);
                    }

                    // syncToRemote can be false only on the protocol-4 path with the extra set to
                    // false; the method then returns without the final clear and without
                    // enqueuing, so the move stays local.
                    if (!syncToRemote) {
                        return;
                    }

                    break;
                }
                // Deletes MailMessageList from Mailbox; IsOldDraft first selects deleteOldDrafts,
                // otherwise the protocol picks deleteMessagesEas or deleteMessages.
                case 4: {
                    ArrayList messages;
                    Mailbox mailbox;
                    if (!extras.getBoolean("IsOldDraft")) {
                        if (account.getProtocol() == 4) {
                            mailbox = (Mailbox) extras.getParcelable("Mailbox");
                            messages = extras.getParcelableArrayList("MailMessageList");
                            // Defaults to true when the extra is absent; the boxed value is
                            // unboxed when passed to deleteMessagesEas.
                            Boolean addToTracking = extras.getBoolean("addToTracking", true);
                            if (localStore != null) {
                                localStore.deleteMessagesEas(mailbox, messages, account.getAccountId(), addToTracking);
                                // This is the only place checkDuplicate becomes 1, so only
                                // protocol-4 deletes with a store are subject to the duplicate
                                // check.
                                checkDuplicate = 1;
                            } else {
                                if (MailSettings.debugLog) {
                                    Logger.info("EmailServiceController",
                                            ("handleMessageInternal>> Server is Exchange, localstore is null with message : " + msg.what));
                                }
                                checkDuplicate = 0;
                            }
                        } else {
                            mailbox = (Mailbox) extras.getParcelable("Mailbox");
                            messages = extras.getParcelableArrayList("MailMessageList");
                            if (localStore != null) {
                                localStore.deleteMessages(mailbox, messages);
                            } else if (MailSettings.debugLog) {
                                Logger.info("EmailServiceController",
                                        ("handleMessageInternal>> localstore is null with message : " + msg.what));
                            }
                        }
                    } else {
                        mailbox = (Mailbox) extras.getParcelable("Mailbox");
                        messages = extras.getParcelableArrayList("MailMessageList");
                        if (localStore != null) {
                            localStore.deleteOldDrafts(this.owner.context, mailbox, messages);
                        } else if (MailSettings.debugLog) {
                            Logger.info("EmailServiceController",
                                    ("handleMessageInternal>> The old draft mail, localstore is null with message : " + msg.what));
                        }
                    }

                    // Emitted only when ControllerService2.debug is on, after the store call has
                    // returned.
                    if (ControllerService2.debug) {
                        Log.d("EmailServiceController", "[ATS][com.htc.android.mail][delete_mail][successful]");
                    }

                    // DELETE is broadcast for every listed message whichever delete variant ran
                    // and even when the store was null.
                    Iterator iterator = messages.iterator();
                    while (iterator.hasNext()) {
                        MailMessage message = (MailMessage) iterator.next();
                        ControllerBinder.broadcaster.notifyKeyValue("DELETE", message.id);
                    }

                    this.owner.notifyMailboxChange(account.getAccountId(), mailbox.getMailboxId(), "threadParent");
                    if (NewMailNotification.shortcutMode == 1) {
                        MailShortcut.refresh(this.owner.context, account.getAccountId());
                    }

                    // The drafts mailbox views are only notified when the account has one
                    // configured.
                    Mailbox draftsMailbox = account.getDraftsMailbox();
                    if (draftsMailbox != null) {
                        Uri mailboxUri = MailUtils.getMailboxUri(account.getAccountId(), draftsMailbox.getMailboxId());
                        this.owner.contentResolver.notifyChange(mailboxUri, null, false);
                        long combinedId = this.owner.getCombinedMailboxId(draftsMailbox.getType());
                        if (combinedId != -1L) {
                            Uri combinedUri = MailUtils.getMailboxUri(Long.MAX_VALUE, combinedId);
                            this.owner.contentResolver.notifyChange(combinedUri, null, false);
                        }

                        // The unread count of the mailbox deleted from and the removal notice are
                        // also inside this branch; with no drafts mailbox they are skipped and the
                        // ids are simply cleared after the switch.
                        this.owner.notifyMailboxChange(account.getAccountId(), draftsMailbox.getMailboxId(), null);
                        this.owner.updateUnreadCount(account, mailbox.getMailboxId());
                        if (messageIds != null) {
                            extras.putLongArray("messageIdArray", null);
                            MailSettings.MessageChangeNotifier.notifyMessagesRemoved(this.owner.context,
                                    account.getAccountId(), messageIds);
                        }
                        break;
                    }
                    break;
                }
                // Empties the whole mailbox; no per-message broadcasts or URI notifications are
                // sent, and the shortcut refresh happens only when the store exists and
                // shortcutMode is 1.
                case 10: {
                    Mailbox mailbox = (Mailbox) extras.getParcelable("Mailbox");
                    if (localStore != null) {
                        localStore.emptyMailbox(this.owner.context, account.getAccountId(), mailbox.getMailboxId());
                        if (NewMailNotification.shortcutMode == 1) {
                            MailShortcut.refresh(this.owner.context, account.getAccountId());
                        }
                    } else if (MailSettings.debugLog) {
                        Logger.info("EmailServiceController",
                                ("handleMessageInternal>> localstore is null with message : " + msg.what));
                    }

                    break;
                }
                // Marks the listed messages unread; for protocol 4 trackReadChange records the
                // change with status 0, matching the READ broadcasts and the notifier value below.
                case 5: {
                    ArrayList messages = extras.getParcelableArrayList("MailMessageList");
                    Mailbox mailbox = ((Mailbox) extras.getParcelable("Mailbox"));
                    if (localStore != null) {
                        localStore.markAsUnread(this.owner.context, mailbox, messages, true);
                        if (account.getProtocol() == 4) {
                            ((ExchangeLocalStore) localStore).trackReadChange(account.getAccountId(), messages, mailbox, 0);
                        }
                    } else if (MailSettings.debugLog) {
                        Logger.info("EmailServiceController",
                                ("handleMessageInternal>> localstore is null with message : " + msg.what));
                    }

                    Iterator iterator = messages.iterator();
                    while (iterator.hasNext()) {
                        MailMessage message = (MailMessage) iterator.next();
                        ControllerBinder.broadcaster.notifyKeyValueStatus("READ", message.id, 0);
                    }

                    // notifyChange with a null observer and syncToNetwork false informs every
                    // registered observer without asking a sync adapter to sync.
                    Uri mailboxUri = MailUtils.getMailboxUriWithPath(account.getAccountId(), mailbox.getMailboxId(), "unread");
                    if (ControllerService2.debug) {
                        Logger.info("EmailServiceController", ("unread uri: " + mailboxUri));
                    }

                    this.owner.contentResolver.notifyChange(mailboxUri, null, false);
                    long combinedId = this.owner.getCombinedMailboxId(mailbox.getType());
                    if (combinedId != -1L) {
                        Uri combinedUri = MailUtils.getMailboxUriWithPath(Long.MAX_VALUE, combinedId, "unread");
                        if (ControllerService2.debug) {
                            Logger.info("EmailServiceController", ("unread uri: " + combinedUri));
                        }

                        this.owner.contentResolver.notifyChange(combinedUri, null, false);
                    }

                    this.owner.notifyMailboxChange(account.getAccountId(), mailbox.getMailboxId(), "unread");
                    // The shortcut is refreshed here regardless of shortcutMode.
                    MailShortcut.refresh(this.owner.context, account.getAccountId());
                    if (messageIds != null) {
                        extras.putLongArray("messageIdArray", null);
                        MailSettings.MessageChangeNotifier.notifyReadStatusChanged(this.owner.context,
                                account.getAccountId(), messageIds, 0);
                    }

                    break;
                }
                // Mirrors the unread case with status 1, but notifies no mailbox URIs; only the
                // broadcasts, the shortcut and the id notice follow.
                case 6: {
                    Mailbox mailbox = ((Mailbox) extras.getParcelable("Mailbox"));
                    ArrayList messages = extras.getParcelableArrayList("MailMessageList");
                    if (localStore != null) {
                        localStore.markAsRead(this.owner.context, mailbox, messages, true);
                        if (account.getProtocol() == 4) {
                            ((ExchangeLocalStore) localStore).trackReadChange(account.getAccountId(), messages, mailbox, 1);
                        }
                    } else if (MailSettings.debugLog) {
                        Logger.info("EmailServiceController",
                                ("handleMessageInternal>> localstore is null with message : " + msg.what));
                    }

                    Iterator iterator = messages.iterator();
                    while (iterator.hasNext()) {
                        MailMessage message = (MailMessage) iterator.next();
                        ControllerBinder.broadcaster.notifyKeyValueStatus("READ", message.id, 1);
                    }

                    MailShortcut.refresh(this.owner.context, account.getAccountId());
                    if (messageIds != null) {
                        extras.putLongArray("messageIdArray", null);
                        MailSettings.MessageChangeNotifier.notifyReadStatusChanged(this.owner.context,
                                account.getAccountId(), messageIds, 1);
                    }

                    break;
                }
                case 8: {
                    MailMessage message = ((MailMessage) extras.getParcelable("MailMessage"));
                    Mailbox mailbox = ((Mailbox) extras.getParcelable("Mailbox"));
                    // The flag value is taken from message.type before the store update, and that
                    // same value goes to notifyFlagChanged below.
                    int flag = message.type;
                    if (localStore != null) {
                        localStore.updateFlag(this.owner.context, message);
                        if (account.getProtocol() == 4) {
                            ((ExchangeLocalStore) localStore).trackFlagChange(account.getAccountId(), message, mailbox);
                        }
                    } else if (MailSettings.debugLog) {
                        Logger.info("EmailServiceController",
                                ("handleMessageInternal>> localstore is null with message : " + msg.what));
                    }

                    // FLAG is broadcast for every flag change; only a flag of 2 also notifies the
                    // markStar URIs.
                    ControllerBinder.broadcaster.notifyKeyValue("FLAG", message.id);
                    if (flag == 2) {
                        Uri mailboxUri = MailUtils.getMailboxUriWithPath(account.getAccountId(), mailbox.getMailboxId(), "markStar");
                        this.owner.contentResolver.notifyChange(mailboxUri, null, false);
                        long combinedId = this.owner.getCombinedMailboxId(mailbox.getType());
                        if (combinedId != -1L) {
                            Uri combinedUri = MailUtils.getMailboxUriWithPath(Long.MAX_VALUE, combinedId, "markStar");
                            if (ControllerService2.debug) {
                                Logger.info("EmailServiceController", ("markStar uri: " + combinedUri));
                            }

                            this.owner.contentResolver.notifyChange(combinedUri, null, false);
                        }

                        this.owner.notifyMailboxChange(account.getAccountId(), mailbox.getMailboxId(), "markStar");
                    }

                    if (messageIds != null) {
                        extras.putLongArray("messageIdArray", null);
                        MailSettings.MessageChangeNotifier.notifyFlagChanged(this.owner.context,
                                account.getAccountId(), messageIds, flag);
                    }
                    break;
                }
                // Unrecognized msg.what values apply nothing locally and go straight to the
                // enqueue step.
                default:
                    break;
            }

            // Guarantees the queued Request never carries the id array, including for default and
            // empty-mailbox messages that never read it.
            extras.putLongArray("messageIdArray", null);
            // Example: two protocol-4 deletes for the same account arrive back to back; the second
            // has checkDuplicate 1, finds a queued request for that account and msg.what, and is
            // dropped with a debug log. Any message with checkDuplicate 0 is enqueued without
            // querying the queue.
            if ((checkDuplicate == 0) || (!this.owner.requestQueue.hasRequest(account.getAccountId(), msg.what))) {
                this.owner.requestQueue.enqueue(request);
            } else if (ControllerService2.debug) {
                Logger.debug("EmailServiceController", ("already has request in queue: " + msg.what));
            }
        }

        return;
    }
}
