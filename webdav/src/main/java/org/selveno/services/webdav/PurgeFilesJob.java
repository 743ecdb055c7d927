/*
 * Runs a file purge as a scheduled background job by reading the mode, user, site and optional
 * folder path from the job's data map and passing them to the shared purge service. Auto mode
 * needs only the processing context, while any other mode deletes with or without a folder path.
 * Afterwards the job stores a new TreeOperationResult under "result" in the same map.
 */
package org.selveno.services.webdav;

import org.selveno.content.TreeOperationResult;
import org.selveno.params.ProcessingContext;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.sites.SelvenoSite;
import org.selveno.services.usermanager.SelvenoUser;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class PurgeFilesJob extends BackgroundJob {
    public static final String JOB_NAME = "PurgeFilesJob";

    /** prefix of trigger names */
    public static final String TRIGGER_NAME_PREFIX = "PurgeFilesJob_";

    /** TYPE property */
    public static final String JOB_TYPE = "purgefiles";

    /** user property */
    public static final String JOB_USER = "user";

    /** site property */
    public static final String JOB_SITE = "site";

    /** folder_path property */
    public static final String JOB_FOLDER_PATH = "folderPath";

    /** mode property */
    public static final String JOB_MODE = "mode";

    public void executeSelvenoJob(JobExecutionContext ctx,
                                ProcessingContext jParams) throws Exception {

        final JobDataMap jobDataMap = ctx.getJobDetail().getJobDataMap();
        SelvenoPurgeBaseService purgeService = SelvenoPurgeBaseService.getInstance();
        // JOB_MODE must be stored, because a missing value makes get return null and the equals
        // call then throws a NullPointerException.
        if (jobDataMap.get(JOB_MODE).equals(SelvenoPurgeBaseService.PURGE_MODE_AUTO)) {
            purgeService.deleteFilesAuto(jParams);
        } else {
            // The folder path is optional, and the mode string is passed to the service unchanged.
            if(jobDataMap.get(JOB_FOLDER_PATH) != null) {
                purgeService.deleteFiles(jParams,
                        (SelvenoUser) jobDataMap.get(JOB_USER),
                        (SelvenoSite) jobDataMap.get(JOB_SITE),
                        (String) jobDataMap.get(JOB_FOLDER_PATH),
                        (String) jobDataMap.get(JOB_MODE));
            } else {
                purgeService.deleteFiles(jParams,
                        (SelvenoUser) jobDataMap.get(JOB_USER),
                        (SelvenoSite) jobDataMap.get(JOB_SITE),
                        (String) jobDataMap.get(JOB_MODE));
            }
        }
        // The result is written only when no purge call above threw.
        jobDataMap.put("result", new TreeOperationResult());
    }
}
