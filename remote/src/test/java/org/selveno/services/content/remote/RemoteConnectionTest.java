/*
 * For each test, starts a RemoteContentServer and takes a RemoteJCRStoreProvider prototype bean
 * pointed at the server's remoting address. A jcr2spi repository is built from
 * RemoteConnectionHandler's config, and a session logs in as admin; after each test the session
 * logs out and the server stops. The tests check the reported query languages, that a node added
 * on the server removes a matching file cache entry, and that the provider's mount status becomes
 * waiting when the server goes down while events are polled.
 */
package org.selveno.services.content.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.observation.Event;

import org.apache.jackrabbit.jcr2spi.RepositoryImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.decorator.JCRMountPointNode;
import org.selveno.services.content.files.FileCacheListener;
import org.selveno.services.content.remote.jcr.RemoteConnectionHandler;
import org.selveno.services.content.remote.jcr.RemoteJCRStoreProvider;
import org.selveno.services.content.remote.jcr.RemoteUtils;
import org.selveno.stubs.RemoteContentServer;

/**
 * The connection to the remote server stand-in through {@link RemoteConnectionHandler}, and the remote file cache
 * listener.
 */
public class RemoteConnectionTest {

    private RemoteContentServer server;

    private RemoteJCRStoreProvider provider;

    private Session session;

    @Before
    public void connect() throws Exception {
        server = RemoteContentServer.start();
        provider = (RemoteJCRStoreProvider) SpringContextSingleton.getBean("RemoteJCRStoreProviderPrototype");
        provider.setUrl(((RemoteUtils) SpringContextSingleton.getBean("RemoteUtils")).getUrl(MountPointFlowTest.URL));
        provider.setShowPublicationInfo(true);
        Repository repository = RepositoryImpl.create(new RemoteConnectionHandler(provider).createRepositoryConfig());
        // Checked on the repository before any login.
        assertEquals("true", repository.getDescriptor("option.workspace.management.supported"));
        session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
    }

    @After
    public void disconnect() throws Exception {
        session.logout();
        server.stop();
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), then asserts once more so a
     * condition that never holds fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void queryLanguagesAreAnsweredLocally() throws Exception {
        assertEquals(Arrays.asList("JCR-JQOM", "JCR-SQL2", "xpath", "sql"),
                Arrays.asList(session.getWorkspace().getQueryManager().getSupportedQueryLanguages()));
    }

    @Test
    public void remoteEventsFlushTheFileCache() throws Exception {
        session.getWorkspace().getObservationManager().addEventListener(
                new org.selveno.services.content.remote.jcr.FileCacheListener(), Event.NODE_ADDED, "/", true, null, null, false);
        // The nanoTime suffix keeps the node name, and so the cache key, unique across runs.
        String name = "changed" + System.nanoTime();
        FileCacheListener.getCache().put("/" + name, "cached");
        server.getSession().getRootNode().addNode(name, "nt:unstructured");
        server.getSession().save();
        // Events arrive asynchronously, so removal is polled rather than asserted at once.
        waitFor(() -> !FileCacheListener.getCache().containsKey("/" + name));
    }

    @Test
    public void remoteDownWhilePollingSetsWaiting() throws Exception {
        // A no-op listener, registered only so that events are polled from the server.
        session.getWorkspace().getObservationManager().addEventListener(events -> { }, Event.NODE_ADDED, "/", true,
                null, null, false);
        server.stop();
        waitFor(() -> provider.getMountStatus() == JCRMountPointNode.MountStatus.waiting);
        session.logout();
    }
}
