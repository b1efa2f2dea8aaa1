/*
 * Uploads one batch of at most 100 stored events when the database is open, holds rows and the
 * network is available, then deletes that batch unless the failure calls for a retry.
 */
package com.cocos.analytics.core;

import android.content.Context;
import android.text.TextUtils;

import com.cocos.analytics.CocosAnalytics;
import com.cocos.analytics.util.LogUploader;
import com.cocos.analytics.util.Logger;

final class UploadTask implements Runnable {
    UploadTask(EventManager eventManager) {
        // no need to save reference
    }

    @Override
    public final void run() {
        if(!EventDatabase.isDatabaseOpen()) {
            return;
        }
        if(EventDatabase.queryRecordsCount() == 0) {
            return;
        }
        final Context context = CocosAnalytics.sharedInstance().getContext();
        if(!LogUploader.isNetworkAvailable(context)) {
            return;
        }
        String data = EventDatabase.queryRecordsByCount(100);
        if(TextUtils.isEmpty(data)) {
            Logger.debug("data returned by queryRecordsByCount is empty!");
        } else {
            LogUploader response = LogUploader.upload(data);
            // A null response keeps the rows for a later attempt.
            if (response == null) {
                return;
            }

            boolean deleteOfflineLog;
            if (!response.isSuccess()) {
                Logger.debug("send log failed!");
                // A failed upload deletes the batch only when shouldRetry() is false; a failure
                // with shouldRetry() true keeps all the batch's rows for the next run.
                deleteOfflineLog = !response.shouldRetry();
            } else {
                deleteOfflineLog = true;
                Logger.debug("send log succeeded!");
            }

            if (deleteOfflineLog) {
                EventDatabase.deleteRecordsByCount();
            }
        }
    }
}
