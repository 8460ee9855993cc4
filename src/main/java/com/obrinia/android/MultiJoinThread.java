/*
 * Thread subclass that holds an array of MultiParseThread objects given at construction;
 * CommonParam stores one and joins it on request.
 */
package com.obrinia.android;

public class MultiJoinThread extends Thread {
    public MultiParseThread multiThread[];

    public MultiJoinThread(MultiParseThread[] mt) {
        this.multiThread = mt;
    }

    @Override
    public void run() {
    }

    public void stopThread() {
    }
}
