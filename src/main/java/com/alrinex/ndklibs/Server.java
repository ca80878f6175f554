package com.alrinex.ndklibs;

/**
 * A host returned by Kit's NetBIOS discovery and cache calls.
 */
public class Server {
    
    public String ip;
    public String name; //hostname or short workgroup name
    
    @Override
    public String toString() {
        // Formats as " [name:ip] ", with a space on each side.
        return " ["+name+":"+ip+"] ";
    }

}
