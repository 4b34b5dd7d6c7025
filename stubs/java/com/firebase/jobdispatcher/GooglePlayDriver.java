// Stand-in for the Firebase JobDispatcher's GooglePlayDriver: runs a job at once by starting its
// JobService with an intent carrying the job's tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public void schedule(Job job) {
        // Starts the service at once, whereas the library hands the job to Google Play services to
        // schedule.
        context.startService(new Intent(context, job.service).putExtra(JobService.EXTRA_TAG, job.tag));
    }
}
