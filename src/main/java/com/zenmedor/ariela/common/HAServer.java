/*
 * Immutable holder for a server's name, database string and active flag, all set once in the
 * constructor and read through getters.
 */
package com.zenmedor.ariela.common;

public class HAServer {
    private final String mServerName;
    private final String mServerDB;
    private final boolean mActive;

    public HAServer(String serverName, String serverDB, boolean active) {
        mServerDB = serverDB;
        mServerName = serverName;
        mActive = active;
    }
    public String getName() { return mServerName; }
    public String getServerDB() { return mServerDB; }
    public boolean getActive() { return mActive; }
}
