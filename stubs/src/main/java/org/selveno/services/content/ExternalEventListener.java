// Stand-in for the host platform: marks a listener of events that come from outside the host.
package org.selveno.services.content;

public interface ExternalEventListener {
}
