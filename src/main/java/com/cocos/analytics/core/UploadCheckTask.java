/*
 * Runnable that passes its EventManager to EventManager.checkAndUploadLog each time it runs.
 */
package com.cocos.analytics.core;

final class UploadCheckTask implements Runnable {
    private final EventManager manager;

    UploadCheckTask(EventManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        EventManager.checkAndUploadLog(manager);
    }
}
