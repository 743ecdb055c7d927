// Stand-in for the host platform: the base of its Quartz background jobs.
package org.selveno.services.scheduler;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.selveno.params.ProcessingContext;

public abstract class BackgroundJob implements Job {

    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        try {
            executeSelvenoJob(ctx, new ProcessingContext());
        } catch (Exception e) {
            throw new JobExecutionException(e);
        }
    }

    public abstract void executeSelvenoJob(JobExecutionContext ctx, ProcessingContext jParams) throws Exception;
}
