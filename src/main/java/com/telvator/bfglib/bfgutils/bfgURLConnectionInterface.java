package com.telvator.bfglib.bfgutils;

/**
 * One HTTP request whose results go to a bfgURLConnectionListener. A body set with setHTTPBody
 * makes it a POST; otherwise it is a GET.
 */
public interface bfgURLConnectionInterface
{
    /**
     * Must be called before start() for the request to go out as a POST.
     */
    public void setHTTPBody(String body);

    public void start();
}
