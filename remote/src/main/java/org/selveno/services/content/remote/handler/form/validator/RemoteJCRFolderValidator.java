package org.selveno.services.content.remote.handler.form.validator;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.jcr2spi.RepositoryImpl;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.remote.handler.form.RemoteJCRFormTarget;
import org.selveno.services.content.remote.jcr.RemoteConnectionHandler;
import org.selveno.services.content.remote.jcr.RemoteJCRStoreProvider;
import org.selveno.services.content.remote.jcr.RemoteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSR-303 implementation of the validation mechanism used to check provided folder name.
 */
public class RemoteJCRFolderValidator implements ConstraintValidator<RemoteJCRFolder, RemoteJCRFormTarget> {

    private static final Logger logger = LoggerFactory.getLogger(RemoteJCRFolderValidator.class);

    @Override
    public void initialize(RemoteJCRFolder remoteJCRFolder) {

    }

    /**
     * Check if there is a folder set in the form partial, in negative case then it does nothing and so return as valid,
     * leaving other constraints to handle the missing folder error.
     *
     * If the folder's value is not empty then check if the folder is correctly set in the remote repository,
     * if any exception occures, then it return as false.
     *
     * @param remoteJCRFormTarget The RemoteJCRFormTarget used
     * @param constraintValidatorContext Not used
     *
     * @return true if the folder path exists in the remote repository
     */
    @Override
    public boolean isValid(RemoteJCRFormTarget remoteJCRFormTarget, ConstraintValidatorContext constraintValidatorContext) {
        // folder field is empty, do nothing and return as valid
        if (StringUtils.isEmpty(remoteJCRFormTarget.getTargetFolder())) {
            // An empty folder is left to the not-empty constraint.
            return true;
        }

        // No remote JCR form user credential available
        if (remoteJCRFormTarget.getRemoteJCRFormUserCredentials() == null
                || StringUtils.isEmpty(remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getUrl())
                || StringUtils.isEmpty(remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getUsername())
                || StringUtils.isEmpty(remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getPassword())) {
            // Unlike an empty folder, missing credentials make this invalid, because there is no
            // way to log in and check the path.
            return false;
        }

        Session remoteSession = null;

        try {
            RemoteJCRStoreProvider provider = (RemoteJCRStoreProvider) SpringContextSingleton.getBean("RemoteJCRStoreProviderPrototype");
            RemoteUtils remoteUtils = (RemoteUtils) SpringContextSingleton.getBean("RemoteUtils");
            provider.setSystemUser(remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getUsername());
            provider.setSystemPassword(remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getPassword());
            provider.setUrl(remoteUtils.getUrl(remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getUrl()));

            RemoteConnectionHandler remoteConnectionHandler = new RemoteConnectionHandler(provider);

            Repository remoteRepository = RepositoryImpl.create(remoteConnectionHandler.createRepositoryConfig());
            remoteSession = remoteRepository.login(new SimpleCredentials(
                    remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getUsername(),
                    remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getPassword().toCharArray()));

            // Throws PathNotFoundException when nothing exists at the path. That is caught below
            // and gives false.
            Node remoteFolderNode = remoteSession.getNode(remoteJCRFormTarget.getTargetFolder());

            // The node must be of type jnt:folder. An existing node of any other type is rejected.
            return remoteFolderNode != null && remoteFolderNode.isNodeType("jnt:folder");
        } catch (Exception e) {
            // The credentials are known to be non-null here, because of the check above.
            logger.debug("Enable to validate remote folder " + remoteJCRFormTarget.getTargetFolder() + " on remote repository "
                    + remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getUrl() + " with credentials "
                    + remoteJCRFormTarget.getRemoteJCRFormUserCredentials().getUsername(),
                    e);

            return false;

        } finally {
            // Runs after the return value above is computed, so the type check happens while the
            // session is still open.
            if (remoteSession != null) {
                remoteSession.logout();
            }
        }
    }
}
