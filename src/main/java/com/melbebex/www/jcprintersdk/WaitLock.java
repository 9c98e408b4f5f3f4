package com.melbebex.www.jcprintersdk;

/**
 * A monitor with a one-shot signal: signalAll sets the signal and wakes every waiter, await
 * returns once the signal is set and clears it. A signal given before await is not lost.
 */
public class WaitLock {
    private boolean signalled = false;

    public WaitLock() {
    }

    public synchronized void await() {
        while (!signalled) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        signalled = false;
    }

    /** Returns after the signal or after ms, whichever comes first. */
    public synchronized void await(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!signalled) {
            long remaining = end - System.currentTimeMillis();
            if (remaining <= 0) {
                return;
            }
            try {
                wait(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        signalled = false;
    }

    public synchronized void signalAll() {
        signalled = true;
        notifyAll();
    }
}
