package org.selveno.services.content.remote.handler;

import java.io.Serializable;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Workspace;

import org.apache.jackrabbit.jcr2spi.RepositoryImpl;
import org.selveno.modules.external.admin.mount.AbstractMountPointFactoryHandler;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.remote.handler.form.RemoteJCRForm;
import org.selveno.services.content.remote.handler.form.RemoteJCRFormLocal;
import org.selveno.services.content.remote.handler.form.RemoteJCRFormTarget;
import org.selveno.services.content.remote.handler.form.RemoteJCRFormUserCredentials;
import org.selveno.services.content.remote.jcr.RemoteConnectionHandler;
import org.selveno.services.content.remote.jcr.RemoteJCRStoreProvider;
import org.selveno.services.content.remote.jcr.RemoteUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.webflow.execution.RequestContext;

/**
 * <p>Factory handler for the remote JCR mount point.</p>
 */
public class RemoteJCRMountPointFactoryHandler extends AbstractMountPointFactoryHandler<RemoteJCRForm> implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(RemoteJCRMountPointFactoryHandler.class);

    private static final long serialVersionUID = 6072829851782312472L;

    public static final String USER_CREDENTIALS = "userCredentials";
    public static final String TARGET = "target";
    public static final String LOCAL = "local";
    public static final String FOLDERS = "folders";

    /**
     * Excluded from serialization. After the flow state is restored it stays null until injected
     * again, and getFolderList(true) dereferences it.
     */
    @Autowired
    private transient RemoteUtils remoteUtils;

    /**
     * Set only by init. Every getter below dereferences it, so init must run before any of them.
     */
    private RemoteJCRForm factoryForm;

    /**
     * Remote JCR user credentials form partial
     * @return the user credentials part of the form
     */
    public RemoteJCRFormUserCredentials getUserCredentialsForm() {
        return factoryForm.getUserCredentials();
    }

    /**
     * Remote JCR target form partial
     * @return the target part of the form
     */
    public RemoteJCRFormTarget getTargetForm() {
        return factoryForm.getTarget();
    }

    /**
     * Remote JCR local form partial
     * @return the local part of the form
     */
    public RemoteJCRFormLocal getLocalForm() {
        return factoryForm.getLocal();
    }

    /**
     * Initialize the flow scoped form which is in this case an instance of {@link RemoteJCRForm RemoteJCRForm}.
     * @param requestContext the current request context
     */
    public void init(RequestContext requestContext) {
        // A new form on each init. The flow scope entries put below are this form's own
        // sub-objects, so edits made through them land in factoryForm.
        factoryForm = new RemoteJCRForm();

        try {
            // A failure here is only logged. The flow goes on with the form as far as it was
            // filled before the exception.
            super.init(requestContext, factoryForm);
        } catch (RepositoryException e) {
            logger.error("Error retrieving mount point", e);
        }

        // These entries are the same objects that save() later reads through factoryForm.
        requestContext.getFlowScope().put(USER_CREDENTIALS, factoryForm.getUserCredentials());
        requestContext.getFlowScope().put(TARGET, factoryForm.getTarget());
        requestContext.getFlowScope().put(LOCAL, factoryForm.getLocal());
    }

    /**
     * Persist the mount point.
     */
    public Boolean save() {
        // Failures are logged, not rethrown, and the caller sees false.
        try {
            return save(factoryForm);
        } catch (RepositoryException e) {
            logger.error("Error saving mount point " + factoryForm.getName(), e);
        }

        return false;
    }

    /**
     * According to the flag, it either logs on the local repository or the remote one, creates a {@link JSONArray JSONArray},
     * and generates the structure of folders according to it.
     *
     * @param remote flag to trigger the retrieval on the remote repository
     * @return A JSON string containing folders
     */
    public String getFolderList(boolean remote) {
        // If either exception is caught, FOLDERS is never put and the caller receives "{}".
        final JSONObject result = new JSONObject();
        Session session = null;

        try {
            JSONArray folders;

            if (remote) {
                // The provider is configured with the typed credentials before
                // RemoteConnectionHandler reads it to build the repository config. The validators
                // repeat the same steps.
                RemoteJCRStoreProvider provider = (RemoteJCRStoreProvider) SpringContextSingleton.getBean("RemoteJCRStoreProviderPrototype");
                provider.setSystemUser(getUserCredentialsForm().getUsername());
                provider.setSystemPassword(getUserCredentialsForm().getPassword());
                provider.setUrl(remoteUtils.getUrl(getUserCredentialsForm().getUrl()));

                RemoteConnectionHandler remoteConnectionHandler = new RemoteConnectionHandler(provider);

                Repository repository = RepositoryImpl.create(remoteConnectionHandler.createRepositoryConfig());
                // Expects a non-null password. A NullPointerException is not among the exceptions
                // caught below.
                session = repository.login(new SimpleCredentials(getUserCredentialsForm().getUsername(), getUserCredentialsForm().getPassword().toCharArray()));
                Workspace workspace = session.getWorkspace();

                // The remote listing runs with the user's own session. The local one below runs
                // under the system session.
                folders = getSiteFolders(workspace, false);
            } else {
                folders = JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<JSONArray>() {
                    @Override
                    public JSONArray doInJCR(JCRSessionWrapper session) throws RepositoryException {
                        return getSiteFolders(session.getWorkspace(), true);
                    }
                });
            }

            result.put(FOLDERS, folders);
        } catch (RepositoryException e) {
            logger.error("Error trying to retrieve " + (remote ? "remote" : "local") + " folders on remote repository" , e);
        } catch (JSONException e) {
            logger.error("Error trying to construct JSON from " + (remote ? "remote" : "local") + " folders" , e);
        } finally {
            // Only the remote session is opened here, so only it is logged out. The local system
            // session stays with JCRTemplate.
            if (session != null) {
                session.logout();
            }
        }

        return result.toString();
    }

    /**
     * <p>Inject remote utils.</p>
     *
     * @param remoteUtils the remote utils
     */
    public void setRemoteUtils(RemoteUtils remoteUtils) {
        this.remoteUtils = remoteUtils;
    }
}
