package org.selveno.services.content.remote.jcr;

import javax.jcr.observation.Event;

import org.selveno.services.content.ExternalEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares its simple name with the superclass it extends, so that one is written fully qualified.
 * Every remote event is accepted without filtering.
 */
public class FileCacheListener extends org.selveno.services.content.files.FileCacheListener implements ExternalEventListener {
    
    private static final Logger logger = LoggerFactory.getLogger(FileCacheListener.class);

    /**
     * Identifies if the passed event should be processed. No additional filtering is applied: every remote event is
     * processed.
     * 
     * @param event
     *            the event to check
     * @return always <code>true</code>
     */
    protected boolean shouldProcess(Event event) {
        if (logger.isDebugEnabled()) {
            logger.debug("Got remote event: {}", event);
        }
        return true;
    }
    
}
