// Stand-in for the host platform: only the members that the parts call.
package org.selveno.modules.external.admin.mount;

import java.io.Serializable;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.util.Text;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * The form of a mount point, as the host's admin flow edits and saves it.
 */
public abstract class AbstractMountPointFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    private String inEditMountPointNodePath;

    public String getInEditMountPointNodePath() {
        return inEditMountPointNodePath;
    }

    public void setInEditMountPointNodePath(String inEditMountPointNodePath) {
        this.inEditMountPointNodePath = inEditMountPointNodePath;
    }

    /**
     * @return the mount point name that {@link AbstractMountPointFactoryHandler#save} stored under this node name
     */
    protected String getName(String nodeName) {
        return Text.unescapeIllegalJcrChars(nodeName);
    }

    public abstract String getName();

    public abstract String getLocalPath();

    public abstract String getMountNodeType();

    public abstract void setProperties(JCRNodeWrapper mountNode) throws RepositoryException;

    public abstract void populate(JCRNodeWrapper nodeWrapper) throws RepositoryException;
}
