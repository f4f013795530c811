// Stand-in for the native stream client's creation parameters (com.ez.stream.InitParam), read by
// libEZStreamController's createClient.
package com.ez.stream;

public class InitParam {
    public String szDevSerial;
    public int iChannelNumber;
    /** the device's stream server, used by the relay route */
    public String szStreamServerIP;
    public int iStreamServerPort;
    /** routes not to use: a mask of the client types 1 (direct), 2 (P2P) and 4 (relay) */
    public int iStreamInhibit;
    /** 1: the relay through the stream server may be used */
    public int iNeedProxy;
}
