/*
 * Mutable per-request record of id, status, sequence, retry count, message, payload and account,
 * with an optional Bundle read through getExtra.
 */
package com.htc.android.mail.eassvc.core;

import android.os.Bundle;

import com.htc.android.mail.eassvc.account.ExchangeSyncSources;

public class RequestContext
{
 public long requestId = -1L;
 public int statusCode = -1;
 public long sequenceNo = -1L;
 public int retryCount = -1;
 public String message = null;
 public Object payload = null;
 private Bundle extras = null;
 public ExchangeSyncSources account = null;
 public boolean flagged;
 
 public RequestContext()
 {
     
 }
 
 public void setExtras(Bundle extras)
 {
     this.extras = extras;
 }
 
 /**
  * Yields defaultValue if extras, key or proto is null, the key is missing, or the value fails a
  * cast to proto's runtime class; a stored Long with proto 0 gives defaultValue.
  */
 @SuppressWarnings("unchecked")
 public <T> Object getExtra(String key, T proto, T defaultValue)
 {
     T value = defaultValue;
     
     if(extras != null && key != null && proto != null)
     {
         try
         {
             Object obj = extras.get(key);
             if(obj != null)
             {
                 value = (T) proto.getClass().cast(obj);
             }
         }
         catch(ClassCastException e)
         {
             e.printStackTrace();
         }
     }
     
     return value;
 }

}
