/*
 * Runs PurgeFilesJob through a real Quartz scheduler on the host's content repository and checks
 * which files remain. Before each test every site is removed, and four one-byte files are created
 * under the sites acme and other. Each test schedules the job once with a mode, a user, a site and
 * an optional folder path in its job data. It then waits through a job listener until the job ends
 * and lists the nt:file nodes left under /sites. The scheduler is started once for the class and
 * shut down after it, waiting for running jobs.
 */
package org.selveno.services.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selveno.content.TreeOperationResult;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.sites.SelvenoSite;
import org.selveno.services.usermanager.SelvenoUser;

/**
 * {@link PurgeFilesJob} run by a Quartz scheduler on the host's content.
 */
public class PurgeFilesJobTest {

    private static Scheduler scheduler;

    /**
     * Counts runs across the class, so each run's job, trigger and listener get their own names,
     * e.g. JOB_NAME + 3 on the third run.
     */
    private static int runs;

    /**
     * Set by the latest run's listener on a Quartz thread, and null when the job ended without an
     * exception; it is read only after that run's future completes.
     */
    private static JobExecutionException failure;

    @BeforeClass
    public static void startScheduler() throws Exception {
        scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.start();
    }

    @AfterClass
    public static void stopScheduler() throws Exception {
        scheduler.shutdown(true);
    }

    @Before
    public void addFiles() throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // Takes the plain JCR session behind the wrapper, which JcrUtils.getOrCreateByPath
            // needs.
            Session jcr = session.getNode("/").getSession();
            // Removes every site first, so each test starts from the same four files, whatever an
            // earlier test purged.
            for (NodeIterator sites = session.getNode("/sites").getNodes(); sites.hasNext();) {
                sites.nextNode().remove();
            }
            for (String path : new String[] {"/sites/acme/files/top.txt", "/sites/acme/files/docs/a.txt",
                    "/sites/acme/files/docs/deep/b.txt", "/sites/other/files/c.txt"}) {
                // The folder path is everything before the last slash, and missing folders on the
                // way are created as jnt:folder; for b.txt this creates
                // /sites/acme/files/docs/deep.
                Node folder = JcrUtils.getOrCreateByPath(path.substring(0, path.lastIndexOf('/')), "jnt:folder", jcr);
                JcrUtils.putFile(folder, path.substring(path.lastIndexOf('/') + 1), "text/plain",
                        new ByteArrayInputStream(new byte[] {1}));
            }
            session.save();
            return null;
        });
    }

    private static List<String> files() throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            List<String> files = new ArrayList<>();
            // This JCR-SQL2 query finds nt:file nodes at any depth under /sites. The paths are
            // sorted because query order is not fixed, which lets the tests compare them with
            // List.of.
            NodeIterator found = session.getWorkspace().getQueryManager().createQuery(
                    "SELECT * FROM [nt:file] AS f WHERE ISDESCENDANTNODE(f, '/sites')",
                    Query.JCR_SQL2).execute().getNodes();
            while (found.hasNext()) {
                files.add(found.nextNode().getPath());
            }
            Collections.sort(files);
            return files;
        });
    }

    /** Runs the job once now, as the host's scheduler does, and gives its context when it is done. */
    private static JobExecutionContext run(String mode, String site, String folderPath) throws Exception {
        String name = PurgeFilesJob.JOB_NAME + ++runs;
        JobDataMap data = new JobDataMap();
        data.put(PurgeFilesJob.JOB_MODE, mode);
        data.put(PurgeFilesJob.JOB_USER, new SelvenoUser("root"));
        data.put(PurgeFilesJob.JOB_SITE, new SelvenoSite(site));
        // Without a folder the key is left out of the job data instead of being stored as null.
        if (folderPath != null) {
            data.put(PurgeFilesJob.JOB_FOLDER_PATH, folderPath);
        }
        JobDetail job = JobBuilder.newJob(PurgeFilesJob.class).withIdentity(name).usingJobData(data).build();
        CompletableFuture<JobExecutionContext> done = new CompletableFuture<>();
        // The listener matches only this job's key, so only this run completes the future;
        // jobWasExecuted is called after the job ends, whether or not it threw.
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            public String getName() {
                return name;
            }

            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobFailure) {
                failure = jobFailure;
                done.complete(context);
            }
        }, KeyMatcher.keyEquals(job.getKey()));
        scheduler.scheduleJob(job, TriggerBuilder.newTrigger().withIdentity(PurgeFilesJob.TRIGGER_NAME_PREFIX + name)
                .startNow().build());
        // Waits at most 30 seconds; a job that never ends fails the test with a TimeoutException.
        return done.get(30, TimeUnit.SECONDS);
    }

    private static void assertSucceeded(JobExecutionContext context) {
        assertNull(failure);
        // On success the job is expected to leave a TreeOperationResult under "result" in its job
        // data map.
        assertTrue(context.getJobDetail().getJobDataMap().get("result") instanceof TreeOperationResult);
    }

    @Test
    public void purgesTheFilesOfAFolderOfTheSite() throws Exception {
        // Purging docs removes a.txt and deep/b.txt, leaving acme's top.txt and the other site's
        // file.
        assertSucceeded(run("manual", "acme", "docs"));
        assertEquals(List.of("/sites/acme/files/top.txt", "/sites/other/files/c.txt"), files());
        // Only files are removed, so the emptied folder deep stays.
        assertTrue(JCRTemplate.getInstance().doExecuteWithSystemSession(
                session -> session.getNode("/sites/acme/files/docs").hasNode("deep")));
    }

    @Test
    public void withoutFolderPurgesTheWholeSite() throws Exception {
        // With no folder path, the site's whole files folder is purged, including top.txt.
        assertSucceeded(run("manual", "acme", null));
        assertEquals(List.of("/sites/other/files/c.txt"), files());
    }

    @Test
    public void autoModePurgesEverySite() throws Exception {
        // Auto mode takes no site and purges all four files of both sites.
        assertSucceeded(run(SelvenoPurgeBaseService.PURGE_MODE_AUTO, null, null));
        assertEquals(List.of(), files());
    }

    @Test
    public void missingFolderFailsTheJobWithoutResult() throws Exception {
        JobExecutionContext context = run("manual", "acme", "missing");
        // The job's exception wraps the PathNotFoundException; no result is stored and none of the
        // four files is removed.
        assertTrue(failure.getCause() instanceof PathNotFoundException);
        assertNull(context.getJobDetail().getJobDataMap().get("result"));
        assertEquals(4, files().size());
    }
}
