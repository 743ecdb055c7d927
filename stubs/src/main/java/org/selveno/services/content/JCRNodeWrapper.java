// Stand-in for the host platform: only the members that the parts call.
package org.selveno.services.content;

import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

/**
 * The host's view of a content node.
 */
public interface JCRNodeWrapper {

    String getPath() throws RepositoryException;

    String getName() throws RepositoryException;

    /**
     * @return the property's value as a string, or <code>null</code> when the node has no such property
     */
    String getPropertyAsString(String name) throws RepositoryException;

    Property getProperty(String name) throws RepositoryException;

    Property setProperty(String name, String value) throws RepositoryException;

    Property setProperty(String name, boolean value) throws RepositoryException;

    PropertyIterator getProperties() throws RepositoryException;
}
