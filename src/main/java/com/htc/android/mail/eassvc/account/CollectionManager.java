/*
 * Builds and applies content-provider batches that create, replace and flag the mailbox rows of
 * one mail account, and points the account row at its special folders. A manager binds one account
 * id to a resolver. initMailboxs rebuilds the folder set in place: it drops user-created folders,
 * updates default folders by type and inserts the rest. addMailbox only inserts, in two batches,
 * one for user folders and one for default folders. The static helpers create the local default
 * folders or force inbox default sync for callers with no manager. After release(), accountId is
 * -1, so initMailboxs and addMailbox log and return before touching the null resolver.
 */
package com.htc.android.mail.eassvc.account;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.database.ExchangeUtil;
import com.htc.android.mail.eassvc.account.FolderSpecs.FolderInfo;
import com.htc.android.mail.eassvc.pim.MailUris;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailAccountCustomization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CollectionManager {

  private static final String TAG = "CollectionManager";
  
  /**
   * Read once when the class loads, so a later change to DebugFlags.debugLog does not affect this
   * class.
   */
  private static boolean debugEnabled = DebugFlags.debugLog;
  
  /**
   * Every selection and every inserted row is scoped to this id; a value of zero or below makes
   * initMailboxs and addMailbox return at once.
   */
  private long accountId;
  private ContentResolver resolver;
  private Context context;
  
  public CollectionManager(long accountId, Context context) {
    this.accountId = accountId;
    this.context = context;
    resolver = this.context.getContentResolver();
  }
  
  public void release() {
    if (debugEnabled)
      EasLog.debug(TAG, accountId, "release");
    this.accountId = -1;
    this.context = null;
    this.resolver = null;
  }
  
  /**
   * @return the selection for the user-created mail folders of this account;
   * initMailboxs deletes only these, not the default mailboxes
   */
  private String getUserCreateMailFolderSelection() {
    // For account 7 this yields "(_type=1 OR _type=12) AND _account=7"; the same two type strings
    // are the ones isUserCreateMailFolderType accepts.
    StringBuilder sb = new StringBuilder();
    sb.append("(_type=")
        .append("1")
        .append(" OR _type=")
        .append("12")
        .append(")")
        .append(" AND _account=")
        .append(accountId);
    // An invalid id is only logged, and the selection is still returned with that id embedded.
    if (accountId <= 0) {
      EasLog.error(TAG, accountId, "getUserCreateMailFolderSQL: account id invalid");
    }
    return sb.toString();
  }

  /**
   * Selects types 2 through 6, the same set addMailbox treats as default folders and maps to an
   * account folder column.
   */
  private String getDefaultMailFolderSelection() {
    StringBuilder sb = new StringBuilder();
    sb.append("(_type=")
        .append("2")
        .append(" OR _type=")
        .append("3")
        .append(" OR _type=")
        .append("4")
        .append(" OR _type=")
        .append("5")
        .append(" OR _type=")
        .append("6")
        .append(")")
        .append(" AND _account=")
        .append(accountId);
    if (accountId <= 0) {
      EasLog.error(TAG, accountId, "getDefaultMailFolderSQL: account id invalid");
    }
    return sb.toString();
  }

  private boolean isUserCreateMailFolderType(String type) {
    // The type stays a string here because initMailboxs compares it against the raw folder type
    // and the string keys read from the cursor.
    return "12".equals(type) || 
            "1".equals(type);
  }
  
  /**
   * Returns 18 when the string is empty, null or not an integer; 18 is also the type
   * createDefaultFolders gives the local search folder. For example "abc" logs a stack trace and
   * yields 18, while "5" yields 5.
   */
  public static int parseFolderTypeOrDefault(String typeStr) {
    int type = 18;
    if (!TextUtils.isEmpty(typeStr)) {
      try {
        type = Integer.parseInt(typeStr);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return type;
  }
  
  /**
   * Encodes the two sync booleans as one value: neither gives 0, both give 1, down only gives 2
   * and up only gives 3. The four branches cover every combination, so the starting value of 1 is
   * always overwritten.
   */
  private int getSyncFlagsType( FolderInfo info) {
    int flags = 1; 
    if (!info.syncDown && !info.syncUp) {
      flags = 0;
    } else if (info.syncDown && info.syncUp) {
      flags = 1;
    } else if (info.syncDown && !info.syncUp) {
      flags = 2;
    } else if (!info.syncDown && info.syncUp) {
      flags = 3;
    }
    return flags;
  }
  
  public long getOutFolderId() {
    long outFolderId = -1;
    // The account must exist in the pool before the accounts table is queried; otherwise the
    // result is -1 and an error is logged.
    Account acc = AccountPool.AccountLookup.getAccountById(context, accountId);
    if (acc != null) {
      Cursor cursor = resolver.query(MailUris.ACCOUNTS_URI, new String[] { "_outfolderId" },
          "_id = ?", new String[] { Long.toString(accountId) }, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          // Stays -1 when the query returns no row or a null cursor.
          outFolderId = cursor.getLong(0);
        }
        cursor.close();
      }
    } else {
      EasLog.error(TAG, accountId, "getOutFolderId failed");
    }
    return outFolderId;
  }
  
  /**
   * Appends six mailbox inserts (Inbox, Trash, Draft, Out, Sent and a local search folder), each
   * followed by an update that stores the new mailbox's id in a column of the account inserted at
   * accountIdx. mailboxIdx is advanced twice per folder and returned, so a caller passing 1
   * receives 13 and can keep appending to the same batch.
   */
  public static int createDefaultFolders(
      ArrayList<ContentProviderOperation> ops, int accountIdx, int mailboxIdx) {
    // The positional arguments follow fillDefaultFolderValues: name, server folder flag,
    // _defaultfolder value, move group, show sender, default sync, account id, server id, parent
    // id, type, the _noselect value and the _enablesync value.
    ContentValues values = fillDefaultFolderValues (null, "Inbox", 
        1, Integer.MAX_VALUE, 
        1, 1, 
        1, (long)-1, "", "", 
        2, 
        0, 1);
    // The account id is not known until the batch runs, so _account is filled from the result of
    // the account insert at accountIdx.
    ops.add(ContentProviderOperation.newInsert(MailProviderContract.mailboxes)
              .withValues(values).withValueBackReference("_account", accountIdx).build());
    ++mailboxIdx;
    ops.add(ContentProviderOperation.newUpdate(MailProviderContract.accounts)
              .withSelection("_id = ?", new String[1])
              .withValueBackReference("_defaultfolderId", mailboxIdx)
              .withSelectionBackReference(0, accountIdx).build());
    ++mailboxIdx;
    
    // Passing the previous ContentValues reuses it; fillDefaultFolderValues clears it first, so
    // nothing from the Inbox row leaks into this one.
    values = fillDefaultFolderValues (values, "Trash", 1, 
        2147483646, 1, 
        1, 0,
        -1, "", "", 4, 
        0, 1);
    ops.add(ContentProviderOperation.newInsert(MailProviderContract.mailboxes)
        .withValues(values).withValueBackReference("_account", accountIdx).build());
    ++mailboxIdx;
    ops.add(ContentProviderOperation.newUpdate(MailProviderContract.accounts)
        .withSelection("_id = ?", new String[1])
        .withValueBackReference("_trashfolderId", mailboxIdx)
        .withSelectionBackReference(0, accountIdx).build());
    ++mailboxIdx;
    
    values = fillDefaultFolderValues (values, "Draft", 1, 
        2147483644, 2, 
        0, 0, -1, "", "", 
        3, 0, 1);
    ops.add(ContentProviderOperation.newInsert(MailProviderContract.mailboxes)
        .withValues(values).withValueBackReference("_account", accountIdx).build());
    ++mailboxIdx;
    ops.add(ContentProviderOperation.newUpdate(MailProviderContract.accounts)
        .withSelection("_id = ?", new String[1])
        .withValueBackReference("_draftfolderId", mailboxIdx)
        .withSelectionBackReference(0, accountIdx).build());
    ++mailboxIdx;
    
    values = fillDefaultFolderValues (values, "Out", 1, 
        2147483643, 2, 
        0, 0, -1, "", "", 
        6, 0, 0);
    ops.add(ContentProviderOperation.newInsert(MailProviderContract.mailboxes)
        .withValues(values).withValueBackReference("_account", accountIdx).build());
    ++mailboxIdx;
    ops.add(ContentProviderOperation.newUpdate(MailProviderContract.accounts)
        .withSelection("_id = ?", new String[1])
        .withValueBackReference("_outfolderId", mailboxIdx)
        .withSelectionBackReference(0, accountIdx).build());
    ++mailboxIdx;
    
    // The _defaultfolder constants used here match those addMailbox writes for the same folder
    // types, so rows created either way carry equal values.
    values = fillDefaultFolderValues (values, "Sent", 1, 
        2147483645, 2, 
        0, 
        MailAccountCustomization.disableSentDefaultSync() ? 0 : 1, 
        -1, "", "", 5, 
        0, 1);
    ops.add(ContentProviderOperation.newInsert(MailProviderContract.mailboxes)
        .withValues(values).withValueBackReference("_account", accountIdx).build());
    ++mailboxIdx;
    ops.add(ContentProviderOperation.newUpdate(MailProviderContract.accounts)
        .withSelection("_id = ?", new String[1])
        .withValueBackReference("_sentfolderId", mailboxIdx)
        .withSelectionBackReference(0, accountIdx).build());
    ++mailboxIdx;
    
    // The search folder is the only one with the server folder flag set to 0 and the _noselect
    // value set to 1.
    values = fillDefaultFolderValues (values, "hTCSearchLocalFolder", 
        0, 2147483641, 
        1, 1, 
        0, -1, "", "", 
        18, 
        1, 1);
    ops.add(ContentProviderOperation.newInsert(MailProviderContract.mailboxes)
        .withValues(values).withValueBackReference("_account", accountIdx).build());
    ++mailboxIdx;
    ops.add(ContentProviderOperation.newUpdate(MailProviderContract.accounts)
        .withSelection("_id = ?", new String[1])
        .withValueBackReference("_searchfolderId", mailboxIdx)
        .withSelectionBackReference(0, accountIdx).build());
    ++mailboxIdx;
    
    return mailboxIdx;
  }

  /**
   * Allocates a new ContentValues only when none is given; otherwise it clears and refills the one
   * passed in and returns it, so repeated calls share a single instance.
   */
  private static ContentValues fillDefaultFolderValues (ContentValues values, final String name, 
      final int serverFolder, final int defaultFolder, final int moveGroup, 
      final int showSender, final int defaultSync, final long accountID, final String serverID,
      final String parentID, final int type, final int canSelect, final int canSync) { 
    if (values == null) 
      values = new ContentValues();
    else 
      values.clear();
    values.put("_undecodename", name);
    values.put("_decodename", name);
     values.put("_shortname", name);
     values.put("_serverfolder", serverFolder);
     values.put("_defaultfolder", defaultFolder);
     values.put("_movegroup", moveGroup);
     values.put("_showsender", showSender);
     values.put("_default_sync", defaultSync);
     values.put("_account", accountID);
     values.put("_serverid", serverID);
     values.put("_parentid", parentID);
     values.put("_type", type);
     values.put("_noselect", canSelect);
     values.put("_enablesync", canSync);
    return values;
  }
  
  /**
   * Unlike fillDefaultFolderValues, this sets no _defaultfolder, _movegroup or _enablesync column,
   * and the undecoded and short names both take the display name while the decoded name comes
   * separately.
   */
  private ContentValues fillFolderValues (ContentValues values, final String name, final String decodeName, 
      final long accountId, final String serverId, final String parentId, 
      final int type, final String syncKey, final boolean defaultSync) { 
    if (values == null) 
      values = new ContentValues();
    else 
      values.clear();
    values.put("_undecodename", name);
    values.put("_decodename", decodeName);
    values.put("_shortname", name);
    values.put("_account", accountId);
    values.put("_serverid", serverId);
    values.put("_parentid", parentId);
    values.put("_type", type);
    values.put("_synckey", syncKey);
    values.put("_default_sync", defaultSync);
    return values;
  }
  
  /**
   * Runs in three steps: delete the account's user-created folders, send one batch that updates or
   * inserts every listed folder plus the account's draft, trash and sent names, then copy display
   * names into the cached Account and refresh its mailboxes.
   */
  public void initMailboxs(ArrayList<FolderInfo> folderList) {
    if (folderList == null || folderList.isEmpty()) {
      EasLog.error(TAG, accountId, "initMailboxs ERROR: folder list null");
      return;
    }
    if (accountId <= 0) {
      EasLog.error(TAG, accountId, "initMailboxs ERROR: account id null");
      return;
    }
    if (debugEnabled)
      EasLog.debug(TAG, accountId, "> initMailboxs");
    
    String userCreateMailFolderSelection = getUserCreateMailFolderSelection();
    String defaultMailFolderSelection = getDefaultMailFolderSelection();
    // This delete runs on its own, before the batch, so the removed user folders are replaced by
    // fresh inserts from folderList.
    resolver.delete(FolderSpecs.MAILBOX_URI, userCreateMailFolderSelection, null);
    
    // Map folder type to the id of the existing default mailbox, so that mailbox is updated instead of inserted again
    Map<String, String> defaultFolders = new HashMap<String, String>();
    Cursor cursor = resolver.query(
        FolderSpecs.MAILBOX_URI, 
        new String[] {
            "_id",
            "_type"
        }, 
        defaultMailFolderSelection, null, null);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        String id = cursor.getString(0);
        String type = cursor.getString(1);
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(type)) {
          // Keyed by type, so if the account has two default rows of the same type, the id read
          // last wins.
          defaultFolders.put(type, id);
        }
      } while (cursor.moveToNext());
    }
    if (cursor != null && !cursor.isClosed()) {
        cursor.close();
    }
    
    String draftFolderName = null;
    String trashFolderName = null;
    String sentFolderName = null;
    
    ContentValues values = new ContentValues();
    ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
    
    for (FolderInfo folder : folderList) {
      String name = folder.displayName;
      // The hierarchy name becomes _decodename; when it is empty the display name is used instead.
      String decodeName = folder.hierarchyName;
      if (TextUtils.isEmpty(decodeName)) {
        EasLog.error(TAG, accountId, "initMailboxs: hierarchyName null");
        decodeName = folder.displayName;
      }
      
      values = fillFolderValues (values, 
                                 name, 
                                 decodeName, 
                                 accountId, 
                                 folder.serverId, 
                                 folder.parentId, 
                                 Integer.parseInt(folder.type), 
                                 folder.syncKey, 
                                 folder.defaultSync);
      String type = folder.type;
      String id = defaultFolders.get(type);
      ContentProviderOperation.Builder builder = null;
      // A default type with an existing row is updated through its id URI; user-created types
      // always insert, because their rows were deleted above.
      if (!isUserCreateMailFolderType(type) && !TextUtils.isEmpty(id)) {
          builder = ContentProviderOperation.newUpdate(
              FolderSpecs.MAILBOX_URI.buildUpon().appendEncodedPath(id).build());
      } else {
          builder = ContentProviderOperation.newInsert(FolderSpecs.MAILBOX_URI);
      }
      
      builder.withValues(values);
      batchOperations.add(builder.build());
      
      if ("3".equals(type)) {
        // If the list holds several folders of the same type, the last one's name is written to
        // the account row.
        draftFolderName = name;
      } else if ("4".equals(type)) {
        trashFolderName = name;
      } else if ("5".equals(type)) {
        sentFolderName = name;
      }
    }
    
    // The same ContentValues is cleared and reused for the account update, so it carries none of
    // the mailbox columns.
    values.clear();
    if (draftFolderName != null) {
      values.put("_draftfolder", draftFolderName);
      values.put("_draftfoldertext", draftFolderName);
    }
    
    if (trashFolderName != null) {
      values.put("_trashfolder", trashFolderName);
      values.put("_trashfoldertext", trashFolderName);
    }
    
    if (sentFolderName != null) {
      values.put("_sentfolder", sentFolderName);
      values.put("_sentfoldertext", sentFolderName);
    }

    // The account row is updated only if at least one of the draft, trash or sent folders was
    // present.
    if (values.size() > 0) {
      ContentProviderOperation.Builder accountBuilder = ContentProviderOperation.newUpdate(
          MailUris.ACCOUNTS_URI.buildUpon().appendEncodedPath(Long.toString(accountId)).build());
      accountBuilder.withValues(values);
      batchOperations.add(accountBuilder.build());
    }
    
    if (batchOperations != null && !batchOperations.isEmpty()) {
      try {
        resolver.applyBatch("mail", batchOperations);
      } catch (Exception e) {
        // Any batch failure is rethrown unchanged and skips the Account cache refresh below.
        throw CollectionManager.<RuntimeException>sneakyThrow(e);
      }
    }
    
    Account acc = AccountPool.AccountLookup.getAccountById(context, accountId);
    if (acc != null) {
      long mailboxId;
      for (FolderInfo folder : folderList) {
        // Looks each folder up again by server id, because the batch results are not read for the
        // new mailbox ids.
        mailboxId = ExchangeUtil.getMailboxIdByServerId(accountId, folder.serverId, context.getContentResolver());
        if (mailboxId > 0) {
          acc.setMailboxName(mailboxId, folder.displayName);
        }
      }
      
      acc.refreshMailboxes();
    }
    
    if (debugEnabled)
      EasLog.debug(TAG, accountId, "< initMailboxs");    
  }
  
  /**
   * Splits the folders by parsed type: unparseable types are logged and dropped, types 2 to 6 go
   * to the default group, and every other type to the user group. Each group is inserted in its
   * own batch, user folders first, and the default batch also links each new row into the account.
   * The FolderInfo objects are changed in place when their hierarchy name is empty.
   */
  public void addMailbox(ArrayList<FolderInfo> folderList) {
    if (debugEnabled)
      EasLog.verbose(TAG, accountId, "> addMailbox");
    
    if (folderList == null || folderList.isEmpty()) {
      EasLog.error(TAG, accountId, "addMailbox ERROR: parameter is null");
      return;
    }
    
    if (accountId <= 0) {
      EasLog.error(TAG, accountId, "addMailbox ERROR: account id is null");
      return;
    }
    
    ArrayList<FolderInfo> userFolders = new ArrayList<FolderInfo>();
    ArrayList<FolderInfo> defaultFolders = new ArrayList<FolderInfo>();
    int type;
    for (FolderInfo folder : folderList) {
      type = parseFolderType(folder.type);
      switch (type) {
        case -1:
          EasLog.error(TAG, "addMailbox ERROR: folder type error");
          break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          defaultFolders.add(folder);
          break;
        default:
          userFolders.add(folder);
          break;
      }
    }
    
    if (userFolders != null && !userFolders.isEmpty()) {
      ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
      for (FolderInfo folder : userFolders) {
        if (TextUtils.isEmpty(folder.hierarchyName)) {
          folder.hierarchyName = folder.displayName;
        }
        ContentValues values = new ContentValues();
        values.put("_undecodename", folder.displayName);
        values.put("_decodename", folder.hierarchyName);
        values.put("_shortname", folder.displayName);
        values.put("_account", accountId);
        values.put("_serverid", folder.serverId);
        values.put("_parentid", folder.parentId);
        values.put("_type", folder.type);
        values.put("_synckey", folder.syncKey);
        // The syncDown and syncUp flags read here are only ever set to true by
        // updateMailboxSyncFlags; left unset they give 0.
        values.put("_enablesync", getSyncFlagsType(folder));;
        values.put("_default_sync", folder.defaultSync);
        
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FolderSpecs.MAILBOX_URI);
        builder.withValues(values);
        batchOperations.add(builder.build());
      }

      if (batchOperations.size() > 0) {
        try {
          resolver.applyBatch("mail", batchOperations);
        } catch (Exception e) {
          throw CollectionManager.<RuntimeException>sneakyThrow(e);
        }
      }
    }
      
    if (defaultFolders != null && !defaultFolders.isEmpty()) {
      // index of the next operation in the batch, used for back references
      int add_idx = 0;
      ArrayList<ContentProviderOperation> defaultOperations = new ArrayList<ContentProviderOperation>();
      for (FolderInfo folder : defaultFolders) {
        if (debugEnabled)
          EasLog.debug(TAG, accountId, "addMailbox type: " + folder.type);
        
        if (TextUtils.isEmpty(folder.hierarchyName)) {
          folder.hierarchyName = folder.displayName;
        }
        
        ContentValues values = new ContentValues();
        values.put("_undecodename", folder.displayName);
        values.put("_decodename", folder.hierarchyName);
        values.put("_shortname", folder.displayName);
        values.put("_account", accountId);
        values.put("_serverid", folder.serverId);
        values.put("_parentid", folder.parentId);
        values.put("_type", folder.type);
        values.put("_synckey", folder.syncKey);
        values.put("_enablesync", this.getSyncFlagsType(folder));;
        values.put("_default_sync", folder.defaultSync);
        
        String accountCol = null;
        int rel_type = parseFolderType(folder.type);
        // Types 2 to 6 each map to a _defaultfolder value and an account column; the default
        // branch is not reached for folders in this group.
        switch (rel_type) {
          case 2:
            values.put("_defaultfolder", Integer.MAX_VALUE);
            accountCol = "_defaultfolderId";
            break;
          case 3:
            values.put("_defaultfolder", 2147483644);
            accountCol = "_draftfolderId";
            break;
          case 4:
            values.put("_defaultfolder", 2147483646);
            accountCol = "_trashfolderId";
            break;
          case 5:
            values.put("_defaultfolder", 2147483645);
            accountCol = "_sentfolderId";
            break;
          case 6:
            values.put("_defaultfolder", 2147483643);
            accountCol = "_outfolderId";
            break;
          default:
            break;
        }
        
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FolderSpecs.MAILBOX_URI);
        builder.withValues(values);
        defaultOperations.add(builder.build());
        
        if (!TextUtils.isEmpty(accountCol)) {
          final Uri ACCOUNT_URI_account = MailUris.ACCOUNTS_URI.buildUpon()
                .appendEncodedPath(Long.toString(accountId)).build();
  
          ContentProviderOperation.Builder builder2 = ContentProviderOperation.newUpdate(ACCOUNT_URI_account);
          // Writes the id of the mailbox inserted just before, at index add_idx, into the chosen
          // account column.
          builder2.withValueBackReference(accountCol, add_idx);
          defaultOperations.add(builder2.build());
  
          add_idx++;
        }
        add_idx++;
      }
      if (defaultOperations.size() > 0) {
        try {
          resolver.applyBatch("mail", defaultOperations);
        } catch (Exception e) {
          throw CollectionManager.<RuntimeException>sneakyThrow(e);
        }
      }
    }
    
    if (debugEnabled)
      EasLog.verbose(TAG, accountId, "< addMailbox");
    
  }
  
  /**
   * Returns -1 for an empty, null or non-integer type; addMailbox uses that value to drop the
   * folder.
   */
  private static int parseFolderType(String type) {
    int localType = -1;
    if (!TextUtils.isEmpty(type)) {
      try {
        localType = Integer.parseInt(type);
      } catch (Exception e) {
        EasLog.error(TAG, "Cannot convert type: " + type);
      }
    }
    return localType;
  }
  
  /**
   * Down is set before up; both only turn flags on and never clear one already set.
   */
  public void updateMailboxSyncFlags(ArrayList<FolderInfo> infoList) {
    setMailboxSyncDown(infoList);
    setMailboxSyncUp(infoList);
  }
  
  private void setMailboxSyncDown(ArrayList<FolderInfo> infoList) {
    if (debugEnabled)
      EasLog.verbose(TAG, accountId, "> setMailboxSyncDown");
    if (infoList != null && infoList.size() > 0) {
      int[] types = ((FolderSpecs.SyncDown) null).types;
      String type = null;
      int infoSize = infoList.size();
      for (int i=0; i< infoSize; i++) {
        type = infoList.get(i).type;
        for (int k = 0; k < types.length; k++) {
          // Compares the folder's string type with the decimal form of each listed type, so a type
          // of "5" matches the entry 5.
          if (type.equals(Integer.toString(types[k]))) {
            infoList.get(i).syncDown = true;
          }
        }
      }
      if (debugEnabled)
        EasLog.verbose(TAG, accountId, "< setMailboxSyncDown");
    }
  }

  private void setMailboxSyncUp(ArrayList<FolderInfo> infoList) {
    if (debugEnabled)
      EasLog.verbose(TAG, accountId, "> setMailboxSyncUp");
    if (infoList != null && infoList.size() > 0) {
      int[] types = ((FolderSpecs.SyncUp) null).types;
      String type = null;
      int infoSize = infoList.size();
      for (int i=0; i< infoSize; i++) {
        type = infoList.get(i).type;
        for (int k = 0; k < types.length; k++) {
          if (type.equals(Integer.toString(types[k]))) {
            infoList.get(i).syncUp = true;
          }
        }
      }
      if (debugEnabled)
        EasLog.verbose(TAG, accountId, "< setMailboxSyncUp");
    }
  }

  /**
   * Acts only on an inbox (type 2) whose defaultSync is false; an empty or unparseable type
   * becomes 18 and is skipped. The folder's defaultSync is set to true whether or not the update
   * changed any row, and the number of rows updated is returned.
   */
  public static int checkInboxDefaultSync(long accountId, FolderInfo folder, ContentResolver resolver) {
    int num = 0;
    if (folder != null) {
      int type = parseFolderTypeOrDefault(folder.type);
      if (type == 2 && !folder.defaultSync) {
        num = enableInboxDefaultSync(accountId, resolver);
        folder.defaultSync = true;
      }
      if (debugEnabled)
        EasLog.debug(TAG, "checkInboxDefaultSync: " + num);
    }
    return num;
  }
  
  private static int enableInboxDefaultSync(long accountId, ContentResolver resolver) {
    // Matches the account's inbox either by its _defaultfolder value or by type 2, and skips rows
    // already set to 1, so a second call updates 0 rows.
    final StringBuilder where = new StringBuilder();
    where.append("(_defaultfolder = ")
        .append(Integer.MAX_VALUE)
        .append(" OR _type = ").append(2)
        .append(") AND _default_sync != 1")
        .append(" AND _account = ")
        .append(accountId);
    ContentValues values = new ContentValues();
    values.put("_default_sync", 1);
    int num = 0;
    try {
      num = resolver.update(MailProviderContract.mailboxes, values, where.toString(), null);
    } catch (Exception e) {
      // A failed update is printed and counts as 0 rows.
      e.printStackTrace();
    }
    return num;
  }

  /**
   * Scans the account's default-type mailboxes for a matching server id and returns on the first
   * match; the finally block closes the cursor on that early return too. A query failure is
   * printed and gives false.
   */
  public boolean isDefaultMailFolder(String svrId) {
    if (TextUtils.isEmpty(svrId)) {
      EasLog.error(TAG, "isDefaultMailFolder: svrId is empty. return");
      return false;
    }
    Cursor cursor = null;
    try {
      cursor = resolver.query(FolderSpecs.MAILBOX_URI, 
          new String[] { "_type", "_serverid" }, 
          getDefaultMailFolderSelection(), null, null);
      if (cursor != null && cursor.moveToFirst()) {
        String type;
        String serverId;
        do {
          type = cursor.getString(0);
          serverId = cursor.getString(1);
          if (svrId.equals(serverId)) {
            EasLog.info(TAG, "isDefaultMailFolder: true, serverId = " + serverId 
                + "_type = " + type);
            return true;
          }
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return false;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Called with RuntimeException as the type argument, so the compiler treats the throw as
    // unchecked; the cast is erased, and the checked exception from applyBatch propagates as it
    // was. The result is never returned, which lets callers write "throw sneakyThrow(e)" so the
    // compiler sees that the branch ends.
    throw (T) thrown;
  }
  
}
