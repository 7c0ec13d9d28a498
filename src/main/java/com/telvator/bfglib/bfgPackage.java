/*
 * Holds one queued package download: its source URL, the consumer that unpacks and uses it, the
 * zip path it is written to, the attempt count, and the output stream while downloading.
 */
package com.telvator.bfglib;

import java.io.OutputStream;

public class bfgPackage {
    private bfgPackageConsumer consumer;
    private String url;
    private String filename;
    private int retryCount;
    private OutputStream outputStream;

    public bfgPackage(String _url, bfgPackageConsumer _consumer) {
        retryCount = 0;
        url = _url;
        consumer = _consumer;
        // The zip goes in the consumer's package folder as package.zip, so the consumer must be
        // non-null.
        filename = consumer.getPackagePath() + "/package.zip";
    }

    public bfgPackageConsumer getconsumer() {
        return consumer;
    }

    public String getfilename() {
        return filename;
    }

    public OutputStream getoutputStream() {
        return outputStream;
    }

    public int getretryCount() {
        return retryCount;
    }

    public String geturl() {
        return url;
    }

    public void setconsumer(bfgPackageConsumer consumer) {
        this.consumer = consumer;
    }

    public void setfilename(String filename) {
        this.filename = filename;
    }

    public void setoutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setretryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void seturl(String url) {
        this.url = url;
    }
}
