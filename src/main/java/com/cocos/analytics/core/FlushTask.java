package com.cocos.analytics.core;

/**
 * Writes the queued events to the database, opening it first if it is not open yet.
 */
final class FlushTask implements Runnable {
    private final EventManager manager;

    FlushTask(EventManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!EventDatabase.isDatabaseOpen()) {
            EventDatabase.openDatabase();
        }
        manager.flushPendingEvents();
    }
}
