package com.telvator.bfglib.bfgutils;

/**
 * Receives the results of a bfgURLConnection: the status (on the background thread, before any
 * body is read), then on the main thread either an error message or the body followed by
 * connectionDidFinishLoading.
 */
public interface bfgURLConnectionListener
{
    /**
     * Runs on the background thread, so a value kept here must be made visible to the main thread.
     */
    public void connection(bfgURLConnectionInterface connection, int statusCode);

    public void connection(bfgURLConnectionInterface connection, String errorMessage);

    public void connection(bfgURLConnectionInterface connection, byte[] data);

    public void connectionDidFinishLoading(bfgURLConnectionInterface connection);
}
