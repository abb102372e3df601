/*
 * Answers queryBundle with a new Bundle holding a single boolean, the alternate-strings setting
 * from AccountConfig for the directory service's context; the key argument does not change the
 * result.
 */
package com.htc.android.mail.mailservice;

import android.os.Bundle;

class DirectoryBinder extends AccountServiceInterface.AccountServiceStub {
	final DirectoryAccountService directoryService;
	DirectoryBinder(DirectoryAccountService service) {
		directoryService = service;
	}

    @Override
    public Bundle queryBundle(String key) {
    	Bundle bundle = new Bundle();
    	bundle.putBoolean(
    			"com.android.email.EXCHANGE_CONFIGURATION_USE_ALTERNATE_STRINGS",
    			AccountConfig.getInstance(directoryService.context).useAlternateStrings());
    	return bundle;
    }
}
