package com.htc.android.mail.easdp;

class DnsCacheTtlTask implements Runnable {
	
    DnsCacheTtlTask(EASDirectpush dir) {
    	directPush = dir;
    }
    @Override
	public void run() {
    	// Turn off caching of DNS lookups
        System.setProperty("networkaddress.cache.ttl","0");
	}

    final EASDirectpush directPush;
};
