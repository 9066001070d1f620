package app.signature;

/**
 * Subclasses loop while isRunning(); halt clears the flag and interrupts the thread, and run clears it
 * too when runLoop ends or throws, unless a newer thread has since been started.
 */
public abstract class StoppableThread implements Runnable {
    private volatile Thread thread;
    private volatile boolean running = false;
    private final ThreadLocal<Boolean> loopThread = new ThreadLocal<Boolean>();

    public void halt() {
        this.running = false;
        stopThread();
    }

    protected abstract void runLoop() throws Exception;

    public boolean isRunning() {
        return this.running && (Thread.currentThread() == this.thread || loopThread.get() == null);
    }

    public void start() {
        // Stops any earlier thread first, so one instance never runs two loops at once.
        stopThread();
        this.running = true;
        Thread thread = new Thread(this);
        this.thread = thread;
        thread.start();
    }

    public void stopThread() {
        try {
            Thread thread = this.thread;
            if (thread != null) {
                thread.interrupt();
            }
        } catch (Exception unused) {
        }
        this.thread = null;
    }

    @Override
    public void run() {
        loopThread.set(Boolean.TRUE);
        try {
            runLoop();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if (this.thread == Thread.currentThread()) {
            this.running = false;
            this.thread = null;
        }
    }
}
