/*
 * Runnable that passes its EventManager to EventManager.sendHeartbeat each time it runs.
 */
package com.cocos.analytics.core;

final class HeartbeatTask implements Runnable {
    private final EventManager manager;

    HeartbeatTask(EventManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        EventManager.sendHeartbeat(manager);
    }
}
