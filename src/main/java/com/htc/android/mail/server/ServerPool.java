package com.htc.android.mail.server;

import android.content.Context;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ListResult;
import com.htc.android.mail.util.ScreenUtil;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Service pool for handle pool of servers.
 * @see Server
 */
public class ServerPool {
	/**
	 * Shared instance, set once by getInstance.
	 */
	public static ServerPool instance = null;
	private static boolean debug = DebugFlags.debugLog;

	//Map key=account.getAccountId(), value = server queue
	private ListResult<ConcurrentLinkedQueue<Server>> receivePool = new ListResult<ConcurrentLinkedQueue<Server>>();
	private ListResult<ConcurrentLinkedQueue<Server>> sendPool = new ListResult<ConcurrentLinkedQueue<Server>>();

	private ServerPool() {
	}

	/**
	 * Gets the shared ServerPool, creating it on first use.
	 * @see Server
	 * @param context install context.
	 * @return just a instance.
	 */
	public static ServerPool getInstance(Context context) {
		// Double-checked creation: the second test under the lock stops two threads both building
		// a pool and both registering a clearer.
		if( instance == null )
		{
			synchronized (ServerPool.class) {
				if( instance == null )
				{
					instance = new ServerPool();
					// Uses the application context so the listener holds no short-lived context.
					context = context.getApplicationContext();
					ScreenUtil.getInstance(context).addListener(new IdleServerClearer(context));
				}
			}
		}
		return instance;
	}


	/**
	 * Closes idle servers of every account. The receive scan of a queue stops at the first
	 * AttachmentDownloadServer, which is taken out but not closed; the servers behind it stay.
	 */
	public void clearAll() {
		int size;
		ConcurrentLinkedQueue<Server> queue;
		synchronized (receivePool) {
			size = receivePool.size();
			for (int i = 0; i < size; i++) {
				queue = receivePool.valueAt(i);
				synchronized (queue) {
					while (true) {
						Server svr = queue.poll();
						if ((svr == null)
								|| (svr instanceof AttachmentDownloadServer))
							break;
						svr.close();
					}
				}
			}
		}

		synchronized (sendPool) {
			size = sendPool.size();
			for (int i = 0; i < size; i++) {
				queue = sendPool.valueAt(i);
				synchronized (queue) {
					while (true) {
						Server svr = queue.poll();
						if (svr == null)
							break;
						svr.close();
					}
				}
			}
		}
	}

	/**
	 * Takes the account's queues out of both maps under the map lock, then closes their servers
	 * under each queue's own lock.
	 */
	public void clearAccount(long accountId) {
		ConcurrentLinkedQueue<Server> accountPool;
		synchronized (receivePool) {
			accountPool = receivePool.get(accountId);
			receivePool.remove(accountId);
		}
		if (accountPool != null) {
			synchronized(accountPool) {
				while (true) {
					Server svr = accountPool.poll();
					if (svr == null)
						break;
					svr.close();
				}
			}
		}

		synchronized (sendPool) {
			accountPool = sendPool.get(accountId);
			sendPool.remove(accountId);
		}
		if (accountPool != null) {
			synchronized(accountPool) {
				while (true) {
					Server svr = accountPool.poll();
					if (svr == null)
						break;
					svr.close();
				}
			}
		}
	}

	/**
	 * Release a server back to send server pool, servers are store in ServerPool by account id.
	 * @see Server
	 * @param context install context.
	 * @param account the account for release Server.
	 * @param serviceInstance server used to release.
	 * @return void
	 */
	public void releaseSendServer(Context context, Account account, Server serviceInstance) {

		// Servers are pooled only while the screen is on and the account's queue exists; otherwise
		// they are closed at once.
		if (account != null && ScreenUtil.isScreenOn(context)) {
			int protocol2 = account.getProtocol();
			long id = account.getAccountId();
			// all protocol 6 accounts share one pool entry
			if (protocol2 == 6)
				id = 9223372036854775805L;

			ConcurrentLinkedQueue<Server> accountPool;
			synchronized (sendPool) {
				accountPool = sendPool.get(id);
			}
			if (accountPool == null) {
				serviceInstance.close();
			} else {
				synchronized(accountPool) {
					serviceInstance.state = 0;
					accountPool.add(serviceInstance);
				}
			}
		} else {
			serviceInstance.close();
		}
	}

	/**
	 * Gets send server from ServerPool and initialize it for work.
	 * If there is no send server available, create a new one by account's protocol.
	 * @see Server
	 * @param context install context.
	 * @param account the account for get Server.
	 * @return <code>Server</code> object.
	 */
	public Server getSendServer(Context context, Account account) {
		ConcurrentLinkedQueue<Server> accountPool;
		Server svr;

		int protocol = account.getProtocol();
		long id = account.getAccountId();
		if (protocol == 6) {
			id = 9223372036854775805L;
		}
		synchronized (sendPool) {
			accountPool = sendPool.get(id);
		}
		if (accountPool == null) {
			synchronized (sendPool) {
				accountPool = sendPool.get(id);
				if( accountPool == null )
				{
					accountPool = new ConcurrentLinkedQueue<Server>();
					// The stored queue differs from accountPool here, so the server taken now is
					// never pooled by this call.
					sendPool.put(id, new ConcurrentLinkedQueue<Server>());
				}
			}
		}

		// Context and account are set again because a pooled server may have been used with
		// another instance.
		synchronized(accountPool) {
			if (debug) {
				Logger.debug("ServerPool", String.format(Locale.US,
						"account id: %d, smtp server array size: %d",
						account.getAccountId(), accountPool.size()));
			}
			svr = accountPool.poll();
		    if (svr == null) {
		    	switch (protocol) {
		    	case 6:
					svr = new ImapForwardServer(context, account);
					break;
		    	default:
					svr = new SmtpServer(context, account);
					break;
		    	}
		    }
		    svr.setContext(context);
		    svr.setAccount(account);
		    svr.setCancelled(false);
		    svr.state = 1;
		}

		return svr;
	}

	/**
	 * Release a server back to receive server pool, servers are store in ServerPool by account id.
	 * @see Server
	 * @param context install context.
	 * @param account the account for release Server.
	 * @param server server used to release.
	 * @return void
	 */
	public void releaseReceiveServer(Context context, Account account, Server server) {

		if (account != null && ScreenUtil.isScreenOn(context)) {
			int protocol2 = account.getProtocol();
			long id = account.getAccountId();
			if (protocol2 == 6)
				id = 9223372036854775805L;

			ConcurrentLinkedQueue<Server> accountPool;
			synchronized (receivePool) {
				accountPool = receivePool.get(id);
			}
			if (accountPool == null) {
				server.close();
			} else {
				synchronized(accountPool) {
				server.state = 0;
				accountPool.add(server);
				}
			}
		} else {
			server.close();
		}
	}

	/**
	 * Gets receive server from ServerPool and initialize it for work.
	 * If there is no receive server available, create a new one by account's protocol.
	 * @see Server
	 * @param context install context.
	 * @param account the account for get Server.
	 * @return <code>Server</code> object.
	 */
	public Server getReceiveServer(Context context, Account account)
	{
		Server svr = null;
		ConcurrentLinkedQueue<Server> accountPool;
		int protocol = account.getProtocol();
		long id = account.getAccountId();
		if (protocol == 6) {
			id = 9223372036854775805L;
		}

		synchronized (receivePool) {
			accountPool = receivePool.get(id);
		}
		if (accountPool == null) {
			synchronized (receivePool) {
				accountPool = receivePool.get(id);
				if( accountPool == null )
				{
					accountPool = new ConcurrentLinkedQueue<Server>();
					// Stores the same queue it returns, so later releases refill it.
					receivePool.put(id, accountPool);
				}
			}
		}

		synchronized(accountPool) {
			if (debug) {
				Logger.debug("ServerPool", String.format(Locale.US,
					"account id: %d, server poll size: %d",
					account.getAccountId(), accountPool.size()));
			}
			svr = accountPool.poll();

			if (svr == null) {
				switch (protocol) {
	            case 0:
	            case 1:
		            	svr = new Pop3Server(context, account);
		            	break;
	            case 2:
		            	svr = new ImapServer(context, account);
		            	break;
	            case 6:
						svr = new HuxServer(context, account);
		            	break;
	            case 4:
	            		svr = new AttachmentDownloadServer(context, account);
	            	break;
				}
			}

		    if (svr != null) {
			    svr.setContext(context);
			    svr.setAccount(account);
			    svr.setCancelled(false);
		    	svr.state = 1;
		    } else {
		    	if (DebugFlags.debugLog)
		    		Logger.debug("ServerPool", "getServer>> server is null");
		    }
		}

		return svr;

	}
}
