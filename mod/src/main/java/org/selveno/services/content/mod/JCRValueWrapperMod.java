/*
 * Combines a value wrapper with iteration over JCRValueWrapper elements.
 */
package org.selveno.services.content.mod;

import org.selveno.services.content.JCRValueWrapper;

public interface JCRValueWrapperMod extends JCRValueWrapper, Iterable<JCRValueWrapper> {
}
