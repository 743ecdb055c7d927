// Stand-in for the host platform: only the members that the parts call.
package org.selveno.services.content;

import javax.jcr.RepositoryException;

public interface JCRCallback<T> {

    T doInJCR(JCRSessionWrapper session) throws RepositoryException;
}
