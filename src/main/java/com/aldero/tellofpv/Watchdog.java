package com.aldero.tellofpv;

import com.aldero.tellofpv.util.ErrorReporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One background thread that runs each registered task again after the delay the task asks for.
 * The drone link uses it to find and keep the connection, the input muxer to poll controllers.
 */
public class Watchdog extends Thread {

    public interface WatchdogTask {
        void runWatchdog();

        long getWatchdogDelay();
    }

    private final List<WatchdogTask> tasks = new CopyOnWriteArrayList<>();
    private final List<Long> dueTimes = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    public Watchdog() {
        super("TFPV-watchdog");
        // Daemon, so this thread never keeps the process alive on its own.
        setDaemon(true);
    }

    public void addTask(WatchdogTask task) {
        tasks.add(task);
        // dueTimes runs parallel to tasks by index, so both lists must grow together. A due time
        // of 0 makes a new task run on the next pass.
        dueTimes.add(0L);
    }

    public void shutdown() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            // With nothing due sooner, the loop still wakes after one second.
            long nextDue = now + 1000;
            for (int i = 0; i < tasks.size(); i++) {
                WatchdogTask task = tasks.get(i);
                long due = dueTimes.get(i);
                if (now >= due) {
                    // A failing task is reported and tried again after its delay.
                    try {
                        task.runWatchdog();
                    } catch (Throwable t) {
                        ErrorReporter.report(t);
                    }
                    // The delay counts from the end of the run. The 10 ms floor keeps a task that
                    // returns 0 or a negative delay from spinning the thread.
                    due = System.currentTimeMillis() + Math.max(10, task.getWatchdogDelay());
                    dueTimes.set(i, due);
                }
                nextDue = Math.min(nextDue, due);
            }
            try {
                // At least 1 ms, because Thread.sleep throws on a negative time once a due time
                // has already passed.
                Thread.sleep(Math.max(1, nextDue - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // shutdown() interrupts the sleep; the loop condition decides
            }
        }
    }
}
