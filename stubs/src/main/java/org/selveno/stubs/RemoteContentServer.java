// Stand-in for the remote content server: Jackrabbit's JCR remoting servlet in an embedded Jetty, over its own repository.
package org.selveno.stubs;

import java.io.File;

import javax.jcr.Repository;
import javax.jcr.Session;

import org.apache.jackrabbit.core.TransientRepository;
import org.apache.jackrabbit.server.remoting.davex.JcrRemotingServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves JCR remoting at <code>http://127.0.0.1:{remote.port}/server</code>. Settings: <code>remote.port</code>,
 * <code>remote.home</code> (the repository's folder) and <code>remote.import</code> (a folder imported into it).
 */
public class RemoteContentServer {

    private final TransientRepository repository;

    private final Session session;

    private final Server server = new Server();

    public RemoteContentServer(int port, String home, String importFolder) throws Exception {
        repository = new TransientRepository(new File(home));
        session = ContentRepository.open(repository, importFolder);
        ServletHolder holder = new ServletHolder(new JcrRemotingServlet() {
            @Override
            protected Repository getRepository() {
                return repository;
            }
        });
        holder.setInitParameter("resource-path-prefix", "/server");
        holder.setInitParameter("missing-auth-mapping", "guestcredentials");
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(holder, "/server/*");
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    /** Starts the server with the settings, or their defaults. */
    public static RemoteContentServer start() throws Exception {
        return new RemoteContentServer(Integer.getInteger("remote.port", 18181),
                System.getProperty("remote.home", "remote-repository"), System.getProperty("remote.import"));
    }

    /**
     * @return the server's own system session, on its repository
     */
    public Session getSession() {
        return session;
    }

    /** Stops serving and shuts the repository down, closing the sessions that the servlet still holds. */
    public void stop() throws Exception {
        server.stop();
        repository.shutdown();
    }

    public static void main(String[] args) throws Exception {
        start().server.join();
    }
}
