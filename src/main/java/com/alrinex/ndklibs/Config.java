/*
 * Plain mutable bag of connection settings passed to Kit: endpoint and credentials, token and
 * expiry fields, and transfer options. Several have defaults, such as passive mode on, a UTF-8
 * server charset and a root path of "/".
 */
package com.alrinex.ndklibs;

public class Config {
    
    
    public String host;
    public long port;
    public String username;
    public String password;
    public String domain;
    public String driveId;

    public String refToken;
    public int vipType;
    public long expireTime;
    public String accToken;

    
    public int    protocol = 0;
    public boolean usePassiveMode = true;
    public String serverCharset  = "UTF-8";
    //optional starting path
    public String rootPath = "/"; 
    public String keyPath = "";
    public boolean disableLargeMtuTransfer; //default allow large mtu transfer
    
    public String localIP = "";
    public String workstation;
    public boolean disableExtendSecurity; //default allow extended security negotiate flag

    public boolean allowNetworkScan = false;
    public int tlsver = 12;

}
