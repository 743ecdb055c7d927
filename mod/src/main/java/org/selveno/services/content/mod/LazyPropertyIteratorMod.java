/*
 * Combines JCR property iteration with a map from String keys to JCRValueWrapperMod values.
 */
package org.selveno.services.content.mod;

import java.util.Map;

import javax.jcr.PropertyIterator;

public interface LazyPropertyIteratorMod extends PropertyIterator, Map<String, JCRValueWrapperMod> {
}
