/*
 * Turns an ActiveSync status string returned for a command into a SyncException. throwForStatus
 * parses the string and asks getHandler for a handler for the command, cached in the static
 * handlers table. Handlers are inner classes built through the static instance. checkStatus logs,
 * lets the command-specific handleStatus throw for codes it knows, then falls back to the shared
 * throwForCode mapping, which ends in a throw on every path.
 */
package com.htc.android.mail.eassvc.core;

import com.htc.android.mail.eassvc.util.EasLog;

import java.util.Hashtable;

public class StatusConverter
{
    private static final boolean debug = EasLog.DEBUG;
    /**
     * Enclosing object needed to create the non-static inner handler classes.
     */
    private static StatusConverter instance = new StatusConverter();
    /**
     * Accessed only inside synchronized(handlers) in getHandler.
     */
    private static Hashtable<EasCommand, StatusHandler> handlers = new Hashtable<EasCommand, StatusHandler> ();

    /**
     * Non-numeric or null text makes parseInt fail and becomes SyncException 725 carrying the raw
     * text; e.g. "abc" gives "status NumberFormatException:abc".
     */
    static public void throwForStatus(EasCommand command, String sStatus)
    {
        int status = 0;
        try {
            status = Integer.parseInt(sStatus);
        } catch (NumberFormatException e) {
            throw new SyncException(725, "status NumberFormatException:" + sStatus);
        }
        getHandler(command).checkStatus(status);
    }

    /**
     * Returns the cached handler or picks one by command: four commands get SyncStatusHandler,
     * four SettingsStatusHandler, two FetchItemStatusHandler, folder sync FolderSyncStatusHandler,
     * all others DefaultStatusHandler. Holding the handlers lock across lookup and creation gives
     * each command one handler even under concurrent calls.
     */
    static private StatusHandler getHandler(EasCommand command) {
    	StatusHandler result;
    	synchronized(handlers) {
	    	result = handlers.get(command);
	    	if (result == null) {
		    	switch (command) {
		    		case CMD_Mail_Sync:
		    		case CMD_Calendar_Sync:
		    		case CMD_Task_Sync:
		    		case CMD_Get_Initial_Sync_Key:
		    			result = instance.new SyncStatusHandler(command);  
		    			break;
		    		case  CMD_Setting_Set_OOF:
		    		case CMD_Setting_Get_OOF:
		    		case	CMD_Settings_SetDeviceInfo:
		    		case 	CMD_Settings_UploadRP:
		    			result = instance.new SettingsStatusHandler(command);
		    			break;
		    		case	CMD_Fetch_Mail_Item_Sync:
		    		case CMD_Fetch_Mail_Item_Item_Operation:
		    			 result = instance.new FetchItemStatusHandler(command);
		    			 break;
		    		case CMD_Folder_Sync:
		    			result = instance.new FolderSyncStatusHandler(command);
		    			break;
		    		default:
		    				result = instance.new DefaultStatusHandler(command);
		    				break;
		    	}
	    	}
	    	handlers.put(command, result);
	    	return result;
    	}
    }

    protected abstract class StatusHandler {
    	/**
    	 * Overwritten by the constructor; the default only stands until then.
    	 */
    	protected EasCommand command = EasCommand.CMD_Mail_Sync;
    	
        public StatusHandler(EasCommand command) {
            super();
            this.command = command;
        }

        /**
         * Statuses 141 to 144 are logged as policy statuses, all others as process statuses.
         * handleStatus runs first so a command-specific mapping wins, e.g. SyncStatusHandler turns
         * 3 into 714; a status it does not throw for, including 1, goes on to throwForCode.
         */
        public void checkStatus(int status) {
            if (status < 141 || status > 144) {
                EasLog.warn("Status2ExceptionConverter", "eas_process_status: command=" + command + ", status=" + status);
            } else {
                EasLog.warn("Status2ExceptionConverter", "eas_policy_status: command=" + command + ", status=" + status);
            }

            handleStatus(status);
            throwForCode(status);
            throw new SyncException(725, "Unknown error: " + status);
        }

        /**
         * Shared mapping: 141 to 144 give 1011 with the code in the message, 129 gives 730, 140
         * gives 1025, 177 gives 790, and any other code 725; e.g. 142 yields "Need Provision 142".
         */
        public void throwForCode(int code){
        	switch(code){
            case 141:
            case 142:
            case 143:
            case 144:
                throw new SyncException(1011, "Need Provision " + code);
            case 129:
                throw new SyncException(730, "129 ABQ blocked");
            case 140:            
            	throw new SyncException(1025, "RemoteWipeRequested, " + code);
            
            case 177:
            	throw new SyncException(790, "The user's account has too many device partnerships");
            }
        	throw new SyncException(725, "Unknown error: " + code);
        }
        
        abstract void handleStatus(int code);
    }

    protected class DefaultStatusHandler extends StatusHandler {
        public DefaultStatusHandler(EasCommand command) {
            super(command);
        }

        /**
         * Only logs and returns, so for the default handler every status is decided by
         * throwForCode.
         */
        @Override
        public void handleStatus(int status) {
            EasLog.warn("Status2ExceptionConverter", "Unknown command error");
            if (debug)
                EasLog.debug("Status2ExceptionConverter", " command=" + command + ", status=" + status);
            return;
        }
    }

    protected class SettingsStatusHandler extends StatusHandler {
        public SettingsStatusHandler(EasCommand command) {
            super(command);
        }

        @Override
        public void handleStatus(int status) {
            // Returns for 1, throws for 2 to 7, and leaves any other status to throwForCode.
            switch (status) {
                case 1:// success
                    return;
                case 2:
                     throw new SyncException(721, "Protocol error");
                case 3:
                    throw new SyncException(712, "Access denied");
                case 4:
                    throw new SyncException(725, "Service/storage unavailable.");
                case 5:
                    throw new SyncException(725, "Invalid arguments. The specified password is too long.");
                case 6:
                    throw new SyncException(725, "Conflicting arguments.");
                case 7:
                    throw new SyncException(750, "Denied by policy. The administrator has disabled password recovery in this deployment.");
            }
        }
    }

    protected class SyncStatusHandler extends StatusHandler {
        public SyncStatusHandler(EasCommand command) {
            super(command);
        }

        @Override
        public void handleStatus(int status) {
            // Returns for 1, throws for 2 to 7 and 12; other statuses fall through, e.g. 8 reaches
            // throwForCode and becomes 725.
            switch (status) {
                case 1:// success
                    return;
                case 2:
                    throw new SyncException(720, "Protocol version mistch");
                case 3:
                	EasLog.info("Status2ExceptionConverter", "SyncStatusHandler!!!! Invalid synckey");
                    throw new SyncException(714, "Invalid synckey");
                case 4:
                    throw new SyncException(721, "Protocol error");
                case 5:
                    throw new SyncException(711, "Server error");
                case 6:
                    throw new SyncException(722, "Error client/server conversion");
                case 7:
                    throw new SyncException(723, "Data conflict");
                case 12:
                    throw new SyncException(724, "Folder hierarchy changed");
            }
            return;
        }
    }

    protected class FetchItemStatusHandler extends StatusHandler {
        public FetchItemStatusHandler(EasCommand command) {
            super(command);
        }

        @Override
        public void handleStatus(int status) {
            // Only 6 maps to 751; 2 to 5, 7 to 12 and 14 to 18 give 725; 13 and higher codes fall
            // through, e.g. 141 becomes 1011 in throwForCode.
            switch (status) {
                case 1:// success
                    return;
                case 2:
                case 3:
                case 4:
                case 5:
                    throw new SyncException(725, "Unknown error: " + status);
                case 6:
                    throw new SyncException(751, "The object was not found");
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    throw new SyncException(725, "Unknown error: " + status);
            }
            return;
        }
    }

    protected class FolderSyncStatusHandler extends StatusHandler {
        public FolderSyncStatusHandler(EasCommand command) {
            super(command);
        }

        @Override
        public void handleStatus(int status) {
            // Statuses 7 and 11 both give 712 and 6 and 12 both 711; codes 2 to 5 fall through to
            // throwForCode and become 725.
            switch (status) {
                case 1:// success
                    return;
                case 6:
                    throw new SyncException(711, "Exchange server error");
                case 7:
                	//Access denied
                    throw new SyncException(712, "Access denied");
                case 8:
                //Timeout
                    throw new SyncException(713, "Request timeout");
                case 9:
                	//Invalid synchronization key
                    throw new SyncException(716, "Folder Invalid synckey");
                case 10:
                	//Malformed request
                    throw new SyncException(715, "Format denied");
                case 11:
                	//User does not have  permissions on the server. 
                    throw new SyncException(712, "Access denied");
                case 12:
                	//Server error.
                    throw new SyncException(711, "Exchange server error");
            }
            return;
        }
    }

}
