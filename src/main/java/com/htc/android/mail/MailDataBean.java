/*
 * Mutable holder for one account's summary fields. Strings start as empty rather than null, and
 * the numeric fields start at zero. Setters store the value they are given without checks, so
 * passing null replaces the empty default.
 */
package com.htc.android.mail;

public class MailDataBean {

    private long accountId;
    private String name = "";
    private String address = "";
    private String description = "";
    private long updateTime;
    private String serverHost = "";
    /**
     * Bit flags are stored and returned unchanged; this class does not read any individual bit.
     */
    private int flags;
    private String protocol = "";

    public void setAccountId(long id){
    	accountId = id;
    }
    public long getAccountId(){
    	return accountId;
    }
    public void setName(String accountname){
    	name = accountname;
    }
    public String getName(){
    	return name;
    }
    public void setAddress(String emailaddress){
    	address = emailaddress;
    }
    public String getAddress(){
    	return address;
    }

    public void setDescription(String accountdescription){
    	description = accountdescription;
    }

    public String getDescription(){
    	return description;
    }

    public void setUpdateTime(long updatetime){
    	updateTime = updatetime;
    }

    public void setServerHost(String serverhost){
    	serverHost = serverhost;
    }
    public String getServerHost(){
    	return serverHost;
    }
    public void setFlags(int flag){
    	flags = flag;
    }
    public int getFlags(){
    	return flags;
    }
    public void setProtocol(String prot){
    	protocol = prot;
    }
}
