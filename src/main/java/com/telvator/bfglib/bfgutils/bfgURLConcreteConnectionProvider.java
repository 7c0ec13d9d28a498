package com.telvator.bfglib.bfgutils;

/**
 * Makes the connections that the reporting queue sends its requests through: each one is a
 * bfgURLConnection reporting to the given listener.
 */
public class bfgURLConcreteConnectionProvider
{
    /**
     * Each call makes a new connection. The caller sets its body, then starts it.
     */
    public bfgURLConnectionInterface connectionWithURL(String url, bfgURLConnectionListener listener)
    {
        return new bfgURLConnection(url, listener);
    }
}
