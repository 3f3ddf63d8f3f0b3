/*
 * Builds one payload from the owner's session data, install tracker, config holder and package
 * info, and enqueues it on the event queue. When it is built with startQueue, it then starts the
 * queue. The static counters are shared by every ReportTask instance and are rewritten by both
 * decode and safeRun.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

final class ReportTask extends SafeRunnable {
    private static int guardCounter = 0;
    private static int guardValue = 1;
    private static long stringKey = -3705588984221712449L;
    private TracebackImpl owner;
    private boolean sent;
    private String label;
    private boolean startQueue;

    ReportTask(TracebackImpl tracebackImpl, String label, boolean startQueue) {
        this.owner = tracebackImpl;
        this.sent = false;
        this.label = label;
        this.startQueue = startQueue;
    }

    /**
     * Takes the first char as a per-string seed. Each later char at position index is XOR-ed with
     * index times that seed and with stringKey, so the result is one char shorter than the input.
     */
    private static String decode(String str) {
        int i = guardValue + 61;
        guardCounter = i % 128;
        Object source;
        if (str != null) {
            source = str.toCharArray();
            int i1 = guardValue + 75;
            guardCounter = i1 % 128;
        } else {
            source = str;
        }
        char[] cArr = (char[]) source;
        char c = cArr[0];
        char[] cArr2 = new char[cArr.length - 1];
        for (int index = 1; index < cArr.length; index++) {
            int i2 = guardValue + 51;
            guardCounter = i2 % 128;
            cArr2[index - 1] = (char) (int) (cArr[index] ^ index * c ^ stringKey);
        }
        return new String(cArr2);
    }

    @Override
    public final void safeRun() throws UnsupportedEncodingException {
        // The config is copied into configHolder first because configHolder is one of the inputs
        // PayloadBuilder reads on the next line.
        this.owner.configHolder.setConfig(this.owner.configManager.getConfig());
        // Reads installTracker, which StartTask assigns in its second stage, so this task depends
        // on a completed start.
        this.owner.eventQueue.enqueue(decode("").intern(), PayloadBuilder.build(this.owner.sessionData, this.owner.installTracker, this.owner.configHolder, new PackageInfoReader(this.owner.context), this.owner.context));
        // When startQueue is false, the payload is only enqueued and waits until something else
        // starts or flushes the queue.
        if (this.startQueue) {
            // Counter guard: an unexpected parity faults on purpose.
            int i1 = guardCounter + 5;
            guardValue = i1 % 128;
            if (i1 % 2 != 0) {
                this.owner.eventQueue.start();
            } else {
                this.owner.eventQueue.start();
                int length = ((Object[]) null).length;
            }
        }
        int i2 = guardValue + 43;
        guardCounter = i2 % 128;
        if (i2 % 2 != 0) {
            int fault = 79 / 0;
        }
    }
}
