package app.signature;

/**
 * Subclasses loop while isRunning(); halt clears the flag and stops the thread, and run clears it
 * too when runLoop ends or throws.
 */
public abstract class StoppableThread implements Runnable {
    private Thread thread;
    private boolean running = false;

    public void halt() {
        this.running = false;
        stopThread();
    }

    protected abstract void runLoop() throws Exception;

    public boolean isRunning() {
        return this.running;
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
                thread.stop();
            }
        } catch (Exception unused) {
        }
        this.thread = null;
    }

    @Override
    public void run() {
        try {
            runLoop();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        this.running = false;
        this.thread = null;
    }
}
