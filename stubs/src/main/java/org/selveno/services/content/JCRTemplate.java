// Stand-in for the host platform: runs callbacks on a system session of the host's content repository.
package org.selveno.services.content;

import java.io.File;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.core.TransientRepository;
import org.selveno.stubs.ContentRepository;

/**
 * The host's content lives in one Jackrabbit repository, opened on first use in the folder of the setting
 * <code>selveno.home</code> and kept open for the JVM's life; the setting <code>selveno.import</code> names a local
 * folder whose tree is imported into it.
 */
public class JCRTemplate {

    private static JCRTemplate instance;

    private final Session keeper;

    private JCRTemplate(Session keeper) {
        this.keeper = keeper;
    }

    public static synchronized JCRTemplate getInstance() {
        if (instance == null) {
            try {
                TransientRepository repository = new TransientRepository(
                        new File(System.getProperty("selveno.home", "host-repository")));
                instance = new JCRTemplate(ContentRepository.open(repository, System.getProperty("selveno.import")));
                Runtime.getRuntime().addShutdownHook(new Thread(repository::shutdown));
            } catch (RepositoryException e) {
                throw new IllegalStateException("Cannot open the host repository", e);
            }
        }
        return instance;
    }

    public <T> T doExecuteWithSystemSession(JCRCallback<T> callback) throws RepositoryException {
        Session session = keeper.getRepository().login(ContentRepository.SYSTEM);
        try {
            return callback.doInJCR(new JCRSessionWrapper(session));
        } finally {
            session.logout();
        }
    }
}
