// Stand-in for the host platform: only the members that the parts call.
package org.selveno.services.content;

import javax.jcr.Value;

/**
 * The host's view of a property value.
 */
public interface JCRValueWrapper extends Value {
}
