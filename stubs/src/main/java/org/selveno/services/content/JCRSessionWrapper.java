// Stand-in for the host platform: only the members that the parts call.
package org.selveno.services.content;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

/**
 * The host's session on its content repository.
 */
public class JCRSessionWrapper {

    private final Session session;

    public JCRSessionWrapper(Session session) {
        this.session = session;
    }

    public Workspace getWorkspace() {
        return session.getWorkspace();
    }

    public Node getNode(String path) throws RepositoryException {
        return session.getNode(path);
    }

    public void save() throws RepositoryException {
        session.save();
    }
}
