package com.sword.taskmanager.processclear;

/**
 * Runs a ProcessCleaner on a worker thread.
 */
public final class CleanTask implements Runnable {
    private final ProcessCleaner cleaner;

    public CleanTask(ProcessCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public void run() {
        cleaner.clean();
    }
}
