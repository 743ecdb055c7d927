// Stand-in for the host platform: the mount point admin flow's base, on the host's content repository.
package org.selveno.modules.external.admin.mount;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Workspace;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.json.JSONArray;
import org.selveno.services.content.JCRNodeWrapperImpl;
import org.selveno.services.content.JCRTemplate;
import org.springframework.webflow.execution.RequestContext;

public abstract class AbstractMountPointFactoryHandler<T extends AbstractMountPointFactory> {

    /** Request parameter holding the path of the saved mount point to edit. */
    public static final String EDIT_PARAMETER = "edit";

    public static final String MOUNTS = "/mounts";

    public void init(RequestContext requestContext, final T form) throws RepositoryException {
        final String path = requestContext.getRequestParameters().get(EDIT_PARAMETER);
        if (path != null) {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                form.populate(new JCRNodeWrapperImpl(session.getNode(path)));
                return null;
            });
        }
    }

    public boolean save(final T form) throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            Node node = form.getInEditMountPointNodePath() != null
                    ? session.getNode(form.getInEditMountPointNodePath())
                    : session.getNode(MOUNTS).addNode(Text.escapeIllegalJcrChars(form.getName()), form.getMountNodeType());
            form.setProperties(new JCRNodeWrapperImpl(node));
            if (StringUtils.isNotEmpty(form.getLocalPath())) {
                node.setProperty("mountPoint", form.getLocalPath(), PropertyType.PATH);
            }
            session.save();
            return true;
        });
    }

    /**
     * @return the paths of the folders under the files folder of every site, read through the workspace's session;
     * the stand-in lists local and remote folders alike
     */
    public JSONArray getSiteFolders(Workspace workspace, boolean local) throws RepositoryException {
        JSONArray folders = new JSONArray();
        NodeIterator sites = workspace.getSession().getNode("/sites").getNodes();
        while (sites.hasNext()) {
            Node site = sites.nextNode();
            if (site.hasNode("files")) {
                addFolders(site.getNode("files"), folders);
            }
        }
        return folders;
    }

    private static void addFolders(Node parent, JSONArray folders) throws RepositoryException {
        NodeIterator children = parent.getNodes();
        while (children.hasNext()) {
            Node child = children.nextNode();
            if (child.isNodeType("jnt:folder")) {
                folders.put(child.getPath());
                addFolders(child, folders);
            }
        }
    }
}
