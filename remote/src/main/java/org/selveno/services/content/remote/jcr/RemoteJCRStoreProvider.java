package org.selveno.services.content.remote.jcr;

import java.util.Collections;
import java.util.Map;

import org.apache.jackrabbit.spi2davex.Spi2davexRepositoryServiceFactory;
import org.selveno.services.content.decorator.JCRMountPointNode;

/**
 * The store provider of a remote JCR mount point: the remote repository's address, the user that logs in on it, and
 * the mount point's status.
 */
public class RemoteJCRStoreProvider {

    private String url;

    private String systemUser;

    private String systemPassword;

    private boolean showPublicationInfo;

    private volatile JCRMountPointNode.MountStatus mountStatus;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSystemUser(String systemUser) {
        this.systemUser = systemUser;
    }

    public void setSystemPassword(String systemPassword) {
        this.systemPassword = systemPassword;
    }

    public boolean isShowPublicationInfo() {
        return showPublicationInfo;
    }

    public void setShowPublicationInfo(boolean showPublicationInfo) {
        this.showPublicationInfo = showPublicationInfo;
    }

    public JCRMountPointNode.MountStatus getMountStatus() {
        return mountStatus;
    }

    public void setMountStatus(JCRMountPointNode.MountStatus mountStatus) {
        this.mountStatus = mountStatus;
    }

    /**
     * @return the parameters of the spi2davex repository service that connects to the remote repository
     */
    public Map<String, String> getRepositoryConfig() {
        return Collections.singletonMap(Spi2davexRepositoryServiceFactory.PARAM_REPOSITORY_URI, url);
    }
}
