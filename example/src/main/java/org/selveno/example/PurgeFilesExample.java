/*
 * Fills a JobDataMap from the command-line arguments, schedules PurgeFilesJob once with an
 * immediate trigger on the default Quartz scheduler, waits for a job listener to report the run,
 * and then lists the nt:file nodes left under /sites. The latch links the listener's thread to
 * main: main blocks until jobWasExecuted counts it down, and only then shuts the scheduler down
 * and runs the query.
 */
package org.selveno.example;

import java.util.concurrent.CountDownLatch;

import javax.jcr.NodeIterator;
import javax.jcr.query.Query;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.sites.SelvenoSite;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.webdav.PurgeFilesJob;

/**
 * Plays the host's scheduler: runs {@link PurgeFilesJob} once now in Quartz, then prints the files left.
 * Arguments: mode user [site [folderPath]].
 */
public class PurgeFilesExample {

    public static void main(String[] args) throws Exception {
        JobDataMap data = new JobDataMap();
        // Mode and user are required; with fewer than two arguments this throws
        // ArrayIndexOutOfBoundsException before anything is scheduled.
        data.put(PurgeFilesJob.JOB_MODE, args[0]);
        data.put(PurgeFilesJob.JOB_USER, new SelvenoUser(args[1]));
        // Site and folder path are put only when given, so otherwise the job finds those keys
        // absent.
        if (args.length > 2) {
            data.put(PurgeFilesJob.JOB_SITE, new SelvenoSite(args[2]));
        }
        if (args.length > 3) {
            data.put(PurgeFilesJob.JOB_FOLDER_PATH, args[3]);
        }

        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        CountDownLatch done = new CountDownLatch(1);
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            public String getName() {
                return PurgeFilesJob.JOB_NAME;
            }

            public void jobWasExecuted(JobExecutionContext context, JobExecutionException failure) {
                System.out.println(failure == null ? "succeeded" : "failed: " + failure.getCause());
                // Prints whatever the job left under "result", or null if it set nothing.
                System.out.println("result: " + context.getJobDetail().getJobDataMap().get("result"));
                done.countDown();
            }
        });
        scheduler.start();
        scheduler.scheduleJob(JobBuilder.newJob(PurgeFilesJob.class).withIdentity(PurgeFilesJob.JOB_NAME)
                        .usingJobData(data).build(),
                TriggerBuilder.newTrigger().withIdentity(PurgeFilesJob.TRIGGER_NAME_PREFIX + System.currentTimeMillis())
                        .startNow().build());
        // Waits with no time limit, so main hangs if the listener is never called.
        done.await();
        // true waits for running jobs to finish before the query reads the repository.
        scheduler.shutdown(true);

        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // ISDESCENDANTNODE matches files at any depth below /sites, not only direct children.
            NodeIterator files = session.getWorkspace().getQueryManager().createQuery(
                    "SELECT * FROM [nt:file] AS f WHERE ISDESCENDANTNODE(f, '/sites')", Query.JCR_SQL2).execute().getNodes();
            while (files.hasNext()) {
                System.out.println("left: " + files.nextNode().getPath());
            }
            return null;
        });
    }
}
