package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Used to get a bundle from a service and store it in the client.
 */
class QueryBundleTask implements ServiceProxy2.Task {
    /**
     * The service client.
     */
    final AccountServiceClient client;
    /**
     * The query to be run on the service.
     */
    final String name;

    /**
     * Create a new object.
     * @param client the service client
     * @param name the query to be run on the service
     */
    QueryBundleTask(final AccountServiceClient client, final String name) {
        this.client = client;
        this.name = name;
    }

    @Override
    public void execute() throws RemoteException {
        // The result overwrites client.result and is null when the service has no bundle of that
        // name. If the call throws RemoteException, the previous result stays.
        client.result = client.remoteService.queryBundle(name);
    }
}
