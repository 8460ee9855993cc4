/*
 * Thread subclass that keeps a number and a URL, both given at construction, in public fields.
 */
package com.obrinia.android;

public class MultiParseThread extends Thread {
    public int multiThreadNo;
    public String Url;

    public MultiParseThread(int no, String url) {
        this.multiThreadNo = no;
        this.Url = url;
    }

    @Override
    public void run() {
    }

    public void stopThread() {
    }
}
