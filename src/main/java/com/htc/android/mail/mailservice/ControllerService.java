/*
 * Runs a bound controller service whose started state can be toggled from anywhere through a
 * static instance. The binder is created on first bind. startId holds the latest start request,
 * and -1 means not started; the idle helpers use this to choose between stopSelf and startService.
 */
package com.htc.android.mail.mailservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ControllerService extends Service {
    /**
     * Set in onCreate, so both static helpers do nothing until the service has been created once.
     */
    public static ControllerService instance = null;
    private IEmailService binder = null;
    
    private int startId = -1;
    
    @Override
    public IBinder onBind(Intent intent) {
        if(binder == null) binder = new ControllerBinder(this);
        
        return binder.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ControllerService.instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            this.startId = startId;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void stopSelfIfIdle(){
        synchronized (this) {
            // stopSelf(startId) stops only if no newer start has arrived. Resetting to -1 lets
            // startSelfIfStopped start the service again.
            if (this.startId != -1) {
                stopSelf(this.startId);
                this.startId = -1;
            }
        }
    }

    public void startSelfIfStopped(){
        synchronized (this) {
            if (this.startId == -1) {
                startService(new Intent(this, ControllerService.class));
            }
        }
    }

    static public void stopServiceIfIdle() {
        if (ControllerService.instance != null) {
            ControllerService.instance.stopSelfIfIdle();
        }
    }

    static public void startServiceIfStopped() {
        if (ControllerService.instance != null) {
            ControllerService.instance.startSelfIfStopped();
        }
    }
}
