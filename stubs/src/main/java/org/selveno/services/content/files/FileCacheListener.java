// Stand-in for the host platform: its file cache is a plain map here.
package org.selveno.services.content.files;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flushes the file cache entry of the path of each event that {@link #shouldProcess(Event)} accepts.
 */
public abstract class FileCacheListener implements EventListener {

    private static final Logger logger = LoggerFactory.getLogger(FileCacheListener.class);

    private static final Map<String, Object> cache = new ConcurrentHashMap<>();

    public static Map<String, Object> getCache() {
        return cache;
    }

    public void onEvent(EventIterator events) {
        while (events.hasNext()) {
            Event event = events.nextEvent();
            if (shouldProcess(event)) {
                try {
                    cache.remove(event.getPath());
                } catch (RepositoryException e) {
                    logger.warn("Cannot read the path of event " + event, e);
                }
            }
        }
    }

    protected abstract boolean shouldProcess(Event event);
}
