/*
 * Starts a RemoteContentServer once for the class, seeds it with a small folder tree and one file,
 * and creates a local folder. Each test then builds a fresh handler through Spring autowiring, as
 * the web flow does, and checks init, save, edit, the folder listings and the three class-level
 * constraints. The server and both repositories are shared by all tests, so mount points saved
 * under /mounts stay for later tests; each test saves under its own name ("acme docs", "edited")
 * to avoid clashes.
 */
package org.selveno.services.content.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.NotEmpty;

import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.remote.handler.RemoteJCRMountPointFactoryHandler;
import org.selveno.services.content.remote.handler.form.RemoteJCRFormTarget;
import org.selveno.services.content.remote.handler.form.RemoteJCRFormUserCredentials;
import org.selveno.services.content.remote.handler.form.validator.RemoteJCRAuth;
import org.selveno.services.content.remote.handler.form.validator.RemoteJCRFolder;
import org.selveno.services.content.remote.handler.form.validator.RemoteJCRImpersonator;
import org.selveno.stubs.RemoteContentServer;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The admin flow of a remote JCR mount point, as the host's web flow runs it, against the remote server stand-in.
 */
public class MountPointFlowTest {

    /**
     * The port comes from the remote.port system property; RemoteConnectionTest reuses this
     * address.
     */
    static final String URL = "http://127.0.0.1:" + Integer.getInteger("remote.port");

    private static RemoteContentServer server;

    private static final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    @BeforeClass
    public static void startRemote() throws Exception {
        server = RemoteContentServer.start();
        Session remote = server.getSession();
        // Creates /sites/acme/files/docs/sub and returns sub; the two getParent calls step back up
        // to /sites/acme/files, where the file is put.
        Node files = JcrUtils.getOrCreateByPath("/sites/acme/files/docs/sub", "jnt:folder", remote).getParent().getParent();
        // The remote tree is then files/docs, files/docs/sub and the file files/readme.txt, which
        // the listing and target tests rely on.
        JcrUtils.putFile(files, "readme.txt", "text/plain", new ByteArrayInputStream(new byte[0]));
        remote.save();
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // This becomes the local folder of every mount point and the only local folder listed.
            JcrUtils.getOrCreateByPath("/sites/local/files/images", "jnt:folder", session.getNode("/").getSession());
            session.save();
            return null;
        });
    }

    @AfterClass
    public static void stopRemote() throws Exception {
        server.stop();
    }

    /**
     * Autowired from the modules' Spring context, and init reads the request parameters from the
     * given context.
     */
    private static RemoteJCRMountPointFactoryHandler handler(MockRequestContext context) {
        RemoteJCRMountPointFactoryHandler handler = SpringContextSingleton.getContext().getAutowireCapableBeanFactory()
                .createBean(RemoteJCRMountPointFactoryHandler.class);
        handler.init(context);
        return handler;
    }

    /**
     * With password "admin" every partial passes validation; shared access stays false.
     */
    private static RemoteJCRMountPointFactoryHandler filled(String password, String name) {
        RemoteJCRMountPointFactoryHandler handler = handler(new MockRequestContext());
        handler.getUserCredentialsForm().setUrl(URL);
        handler.getUserCredentialsForm().setUsername("admin");
        handler.getUserCredentialsForm().setPassword(password);
        handler.getTargetForm().setTargetFolder("/sites/acme/files/docs");
        handler.getLocalForm().setName(name);
        handler.getLocalForm().setLocalFolder("/sites/local/files/images");
        return handler;
    }

    /**
     * Collects annotation types rather than messages, so assertions do not depend on message text;
     * repeats collapse in the set.
     */
    private static Set<Class<?>> violated(Object partial) {
        Set<Class<?>> constraints = new HashSet<>();
        for (ConstraintViolation<Object> violation : validator.validate(partial)) {
            constraints.add(violation.getConstraintDescriptor().getAnnotation().annotationType());
        }
        return constraints;
    }

    @Test
    public void initPutsEmptyPartialsInFlowScope() {
        MockRequestContext context = new MockRequestContext();
        RemoteJCRMountPointFactoryHandler handler = handler(context);
        // assertSame shows the getters return the very objects placed in flow scope, so the flow
        // and the handler share one instance of each partial.
        assertSame(handler.getUserCredentialsForm(), context.getFlowScope().get(RemoteJCRMountPointFactoryHandler.USER_CREDENTIALS));
        assertSame(handler.getTargetForm(), context.getFlowScope().get(RemoteJCRMountPointFactoryHandler.TARGET));
        assertSame(handler.getLocalForm(), context.getFlowScope().get(RemoteJCRMountPointFactoryHandler.LOCAL));
        assertNull(handler.getUserCredentialsForm().getUrl());
        assertNull(handler.getTargetForm().getTargetFolder());
        assertNull(handler.getLocalForm().getName());
    }

    @Test
    public void saveStoresTheMountPoint() throws Exception {
        assertTrue(filled("admin", "acme docs").save());
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // The local form's name becomes the node name under /mounts, space included.
            Node node = session.getNode("/mounts/acme docs");
            assertTrue(node.isNodeType(RemoteJCRConstants.JNT_REMOTE_JCR_MOUNT_POINT));
            assertEquals(URL, node.getProperty(RemoteJCRConstants.URL).getString());
            assertEquals("admin", node.getProperty(RemoteJCRConstants.USER).getString());
            // Only shows the stored password differs from the typed one.
            assertNotEquals("admin", node.getProperty(RemoteJCRConstants.PASSWORD).getString());
            assertFalse(node.getProperty(RemoteJCRConstants.SHARED_ACCESS).getBoolean());
            assertEquals("/sites/acme/files/docs", node.getProperty(RemoteJCRConstants.RELATIVE_ROOT).getString());
            // The mount point property refers to the local folder node, so it is resolved with
            // getNode.
            assertEquals("/sites/local/files/images", node.getProperty(RemoteJCRConstants.MOUNT_POINT).getNode().getPath());
            return null;
        });
    }

    @Test
    public void editFillsThePartialsFromTheSavedMountPoint() throws Exception {
        RemoteJCRMountPointFactoryHandler saved = filled("admin", "edited");
        // Turned on so the edit below proves the flag is read back.
        saved.getUserCredentialsForm().setSharedAccess(true);
        assertTrue(saved.save());

        MockRequestContext context = new MockRequestContext();
        context.putRequestParameter("edit", "/mounts/edited");
        RemoteJCRMountPointFactoryHandler handler = handler(context);
        assertEquals(URL, handler.getUserCredentialsForm().getUrl());
        assertEquals("admin", handler.getUserCredentialsForm().getUsername());
        // Every field except the password is refilled from the saved node.
        assertNull(handler.getUserCredentialsForm().getPassword());
        assertTrue(handler.getUserCredentialsForm().isSharedAccess());
        assertEquals("/sites/acme/files/docs", handler.getTargetForm().getTargetFolder());
        assertEquals("/sites/local/files/images", handler.getLocalForm().getLocalFolder());
        assertEquals("edited", handler.getLocalForm().getName());

        // the mount point is gone before the edit is saved: a repository error
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            session.getNode("/mounts/edited").remove();
            session.save();
            return null;
        });
        // Saving after the node is gone returns false rather than throwing.
        assertFalse(handler.save());
    }

    @Test
    public void listsRemoteFoldersWithTheTypedCredentials() {
        // Lists the target folder and its subfolder but not readme.txt; a wrong password gives
        // "{}" rather than an exception.
        assertEquals("{\"folders\":[\"/sites/acme/files/docs\",\"/sites/acme/files/docs/sub\"]}",
                filled("admin", "list").getFolderList(true));
        assertEquals("{}", filled("wrong", "list").getFolderList(true));
    }

    @Test
    public void listsLocalFolders() {
        assertEquals("{\"folders\":[\"/sites/local/files/images\"]}", filled("admin", "list").getFolderList(false));
    }

    @Test
    public void credentialsAreValidWhenLoginSucceeds() {
        RemoteJCRFormUserCredentials credentials = filled("admin", "auth").getUserCredentialsForm();
        assertFalse(violated(credentials).contains(RemoteJCRAuth.class));
        credentials.setPassword("wrong");
        assertTrue(violated(credentials).contains(RemoteJCRAuth.class));
        credentials.setPassword("");
        // An empty password yields exactly these two, without RemoteJCRAuth.
        assertEquals(Set.of(NotEmpty.class, RemoteJCRImpersonator.class), violated(credentials));
    }

    @Test
    public void targetMustBeARemoteFolder() {
        RemoteJCRFormTarget target = filled("admin", "target").getTargetForm();
        assertTrue(violated(target).isEmpty());
        // A missing path, a file, and a null user name on the held credentials each give only
        // RemoteJCRFolder.
        target.setTargetFolder("/sites/acme/files/missing");
        assertEquals(Set.of(RemoteJCRFolder.class), violated(target));
        target.setTargetFolder("/sites/acme/files/readme.txt");
        assertEquals(Set.of(RemoteJCRFolder.class), violated(target));
        target.setTargetFolder("/sites/acme/files/docs");
        // Changes the credentials the target holds, which the folder check logs in with.
        target.getRemoteJCRFormUserCredentials().setUsername(null);
        assertEquals(Set.of(RemoteJCRFolder.class), violated(target));
    }

    @Test
    public void impersonationNeedsSharedAccessOrRoot() {
        // A bare object also breaks NotEmpty, so only membership of RemoteJCRImpersonator is
        // asserted.
        RemoteJCRFormUserCredentials credentials = new RemoteJCRFormUserCredentials();
        credentials.setUsername("editor");
        assertTrue(violated(credentials).contains(RemoteJCRImpersonator.class));
        credentials.setSharedAccess(true);
        assertFalse(violated(credentials).contains(RemoteJCRImpersonator.class));
        credentials.setSharedAccess(false);
        credentials.setUsername("root");
        assertFalse(violated(credentials).contains(RemoteJCRImpersonator.class));
    }
}
