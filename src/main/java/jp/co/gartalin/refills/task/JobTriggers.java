/*
 * Static wrappers around JobInfo's content-URI trigger API: build a TriggerContentUri from a URI
 * and flags, set a builder's maximum trigger delay, or add a trigger URI.
 */
package jp.co.gartalin.refills.task;

import android.app.job.JobInfo;
import android.net.Uri;

public final class JobTriggers {

    public static JobInfo.TriggerContentUri newTriggerUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static void setMaxDelay(JobInfo.Builder builder, long delay) {
        builder.setTriggerContentMaxDelay(delay);
    }

    public static void addTriggerUri(JobInfo.Builder builder, JobInfo.TriggerContentUri uri) {
        builder.addTriggerContentUri(uri);
    }
}
