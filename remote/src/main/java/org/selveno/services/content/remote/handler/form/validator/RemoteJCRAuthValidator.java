package org.selveno.services.content.remote.handler.form.validator;

import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.jcr2spi.RepositoryImpl;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.remote.handler.form.RemoteJCRFormUserCredentials;
import org.selveno.services.content.remote.jcr.RemoteConnectionHandler;
import org.selveno.services.content.remote.jcr.RemoteJCRStoreProvider;
import org.selveno.services.content.remote.jcr.RemoteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSR-303 implementation of the validation mechanism used to check provided user credentials.
 */
public class RemoteJCRAuthValidator implements ConstraintValidator<RemoteJCRAuth, RemoteJCRFormUserCredentials> {

    private static final Logger logger = LoggerFactory.getLogger(RemoteJCRAuthValidator.class);

    @Override
    public void initialize(RemoteJCRAuth remoteJCRAuth) {

    }

    /**
     * Uses the provided {@link org.selveno.services.content.remote.handler.form.RemoteJCRFormUserCredentials RemoteJCRFormUserCredentials}
     * to test the login operation.
     * We then check if all the properties needed are filled, if so then try to login. If we get access to the remote
     * repository, then set the constraint as valid, else invalid.
     *
     * In case one of the value is empty, then the field is set as valid, this because we leave the non-empty mandatory fields annotation checks
     * to handle the error.
     *
     * @param remoteJCRFormUserCredentials the credentials to check
     * @param constraintValidatorContext not used
     *
     * @return true if the user credentials provided are valid, false otherwise
     */
    @Override
    public boolean isValid(RemoteJCRFormUserCredentials remoteJCRFormUserCredentials, ConstraintValidatorContext constraintValidatorContext) {
        // If one those values are empty then do nothing and return as valid, non-empty annotations should handle the result
        if (StringUtils.isEmpty(remoteJCRFormUserCredentials.getUrl())
                || StringUtils.isEmpty(remoteJCRFormUserCredentials.getUsername())
                || StringUtils.isEmpty(remoteJCRFormUserCredentials.getPassword())) {
            // Empty fields count as valid so that only the not-empty constraints report them,
            // avoiding a second error on the same field.
            return true;
        }

        Session remoteSession = null;

        try {
            // Same provider setup as RemoteJCRMountPointFactoryHandler.getFolderList(true).
            RemoteJCRStoreProvider provider = (RemoteJCRStoreProvider) SpringContextSingleton.getBean("RemoteJCRStoreProviderPrototype");
            RemoteUtils remoteUtils = (RemoteUtils) SpringContextSingleton.getBean("RemoteUtils");
            provider.setSystemUser(remoteJCRFormUserCredentials.getUsername());
            provider.setSystemPassword(remoteJCRFormUserCredentials.getPassword());
            provider.setUrl(remoteUtils.getUrl(remoteJCRFormUserCredentials.getUrl()));

            RemoteConnectionHandler remoteConnectionHandler = new RemoteConnectionHandler(provider);

            Repository remoteRepository = RepositoryImpl.create(remoteConnectionHandler.createRepositoryConfig());
            // Validity means only that login succeeded. Nothing in the repository is read. The
            // session is closed in the finally block.
            remoteSession = remoteRepository.login(new SimpleCredentials(
                    remoteJCRFormUserCredentials.getUsername(),
                    remoteJCRFormUserCredentials.getPassword().toCharArray()));
        } catch (Exception e) {
            logger.debug("Enable to login on remote repository " + remoteJCRFormUserCredentials.getUrl() + " with credentials "
                    + remoteJCRFormUserCredentials.getUsername(), e);

            return false;
        } finally {
            if (remoteSession != null) {
                remoteSession.logout();
            }
        }

        // Reached only when login did not throw.
        return true;
    }
}
