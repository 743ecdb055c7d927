/*
 * Narrows getProperties to return a LazyPropertyIteratorMod, which both iterates properties and
 * maps names to values.
 */
package org.selveno.services.content.mod;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public interface JCRNodeWrapperMod extends JCRNodeWrapper {
    @Override
    public LazyPropertyIteratorMod getProperties() throws RepositoryException;
}
