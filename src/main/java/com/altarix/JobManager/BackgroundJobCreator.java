/*
 * Maps job tags to job instances for the job library: DemoSyncJob.TAG yields a new DemoSyncJob
 * each call, and any other tag yields null, so this creator makes no job for it.
 */
package com.altarix.JobManager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;

public class BackgroundJobCreator implements JobCreator {

    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case DemoSyncJob.TAG:
                return new DemoSyncJob();
            default:
                return null;
        }
    }


    /**
     * Receiver hook for adding job creators; adds none.
     */
    public static final class AddReceiver extends AddJobCreatorReceiver {

        @Override
        protected void addJobCreator(@NonNull Context context, @NonNull JobManager manager) {
        }
    }
}
