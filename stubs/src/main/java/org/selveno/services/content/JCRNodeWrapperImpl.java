// Stand-in for the host platform: its node wrapper over a node of the JCR repository.
package org.selveno.services.content;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

public class JCRNodeWrapperImpl implements JCRNodeWrapper {

    protected final Node node;

    public JCRNodeWrapperImpl(Node node) {
        this.node = node;
    }

    public String getPath() throws RepositoryException {
        return node.getPath();
    }

    public String getName() throws RepositoryException {
        return node.getName();
    }

    public String getPropertyAsString(String name) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getString() : null;
    }

    public Property getProperty(String name) throws RepositoryException {
        return node.getProperty(name);
    }

    public Property setProperty(String name, String value) throws RepositoryException {
        return node.setProperty(name, value);
    }

    public Property setProperty(String name, boolean value) throws RepositoryException {
        return node.setProperty(name, value);
    }

    public PropertyIterator getProperties() throws RepositoryException {
        return node.getProperties();
    }
}
