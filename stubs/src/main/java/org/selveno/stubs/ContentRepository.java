// Stand-in for the host platform and the remote content server: the Jackrabbit repository that holds their content.
package org.selveno.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.cnd.ParseException;
import org.apache.jackrabbit.core.TransientRepository;

public final class ContentRepository {

    /** The administrator that Jackrabbit creates in a new repository. */
    public static final SimpleCredentials SYSTEM = new SimpleCredentials("admin", "admin".toCharArray());

    private ContentRepository() {
    }

    /**
     * Opens the repository and registers the host's node types and those of every module's
     * <code>META-INF/definitions.cnd</code>, as the host does when it loads a module. Sites live under
     * <code>/sites</code>, mount points under <code>/mounts</code>. The tree of the import folder, when given, is
     * added: its folders as <code>jnt:folder</code>, its files as <code>nt:file</code>; nodes already there stay.
     *
     * @return a session that keeps the repository open until it logs out
     */
    public static Session open(TransientRepository repository, String importFolder) throws RepositoryException {
        Session session = repository.login(SYSTEM);
        try {
            register(session, ContentRepository.class.getResource("host.cnd"));
            Enumeration<URL> cnds = ContentRepository.class.getClassLoader().getResources("META-INF/definitions.cnd");
            while (cnds.hasMoreElements()) {
                register(session, cnds.nextElement());
            }
            JcrUtils.getOrAddNode(session.getRootNode(), "sites", "nt:unstructured");
            JcrUtils.getOrAddNode(session.getRootNode(), "mounts", "nt:unstructured");
            if (importFolder != null) {
                importFolder(new File(importFolder), session.getRootNode());
            }
            session.save();
        } catch (IOException | ParseException e) {
            session.logout();
            throw new RepositoryException(e);
        }
        return session;
    }

    private static void register(Session session, URL cnd) throws IOException, ParseException, RepositoryException {
        try (Reader reader = new InputStreamReader(cnd.openStream(), StandardCharsets.UTF_8)) {
            CndImporter.registerNodeTypes(reader, session, true);
        }
    }

    private static void importFolder(File folder, Node parent) throws IOException, RepositoryException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Not a folder: " + folder);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                importFolder(file, JcrUtils.getOrAddNode(parent, file.getName(), "jnt:folder"));
            } else if (!parent.hasNode(file.getName())) {
                try (InputStream data = new FileInputStream(file)) {
                    JcrUtils.putFile(parent, file.getName(), "application/octet-stream", data);
                }
            }
        }
    }
}
