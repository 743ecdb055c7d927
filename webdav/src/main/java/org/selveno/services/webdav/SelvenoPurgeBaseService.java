package org.selveno.services.webdav;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.params.ProcessingContext;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.sites.SelvenoSite;
import org.selveno.services.usermanager.SelvenoUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purges the files of sites: every <code>nt:file</code> node at any depth below a folder of a site's files folder
 * <code>/sites/{siteKey}/files</code> is removed; the folders stay.
 */
public class SelvenoPurgeBaseService {

    private static final Logger logger = LoggerFactory.getLogger(SelvenoPurgeBaseService.class);

    /** The mode in which the files of every site are purged. */
    public static final String PURGE_MODE_AUTO = "auto";

    private static final String SITES = "/sites";

    private static final String FILES = "files";

    private static final SelvenoPurgeBaseService instance = new SelvenoPurgeBaseService();

    public static SelvenoPurgeBaseService getInstance() {
        return instance;
    }

    /**
     * Purges the files of every site.
     */
    public void deleteFilesAuto(ProcessingContext jParams) throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            int count = 0;
            NodeIterator sites = session.getNode(SITES).getNodes();
            while (sites.hasNext()) {
                Node site = sites.nextNode();
                if (site.hasNode(FILES)) {
                    count += purge(site.getNode(FILES));
                }
            }
            session.save();
            logger.info("Purged {} files of every site in mode {}", count, PURGE_MODE_AUTO);
            return null;
        });
    }

    /**
     * Purges the files of the site's whole files folder.
     */
    public void deleteFiles(ProcessingContext jParams, SelvenoUser user, SelvenoSite site, String mode)
            throws RepositoryException {
        deleteFiles(jParams, user, site, null, mode);
    }

    /**
     * Purges the files below a folder of the site.
     *
     * @param folderPath the folder's path inside the site's files folder; none for the whole files folder
     * @throws javax.jcr.PathNotFoundException when the folder does not exist
     */
    public void deleteFiles(ProcessingContext jParams, final SelvenoUser user, SelvenoSite site, String folderPath,
            final String mode) throws RepositoryException {
        final String path = SITES + "/" + site.getSiteKey() + "/" + FILES
                + (StringUtils.isEmpty(folderPath) ? "" : "/" + StringUtils.removeStart(folderPath, "/"));
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            int count = purge(session.getNode(path));
            session.save();
            logger.info("Purged {} files under {} for user {} in mode {}", count, path, user.getUsername(), mode);
            return null;
        });
    }

    private static int purge(Node folder) throws RepositoryException {
        int count = 0;
        NodeIterator children = folder.getNodes();
        while (children.hasNext()) {
            Node child = children.nextNode();
            if (child.isNodeType("nt:file")) {
                logger.debug("Purging {}", child.getPath());
                child.remove();
                count++;
            } else {
                count += purge(child);
            }
        }
        return count;
    }
}
