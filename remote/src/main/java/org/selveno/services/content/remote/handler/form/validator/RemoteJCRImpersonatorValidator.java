package org.selveno.services.content.remote.handler.form.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.remote.handler.form.RemoteJCRFormUserCredentials;

/**
 * The JSR-303 implementation of the validation mechanism used to check if we can use impersonator against the provided user.
 */
public class RemoteJCRImpersonatorValidator  implements ConstraintValidator<RemoteJCRImpersonator, RemoteJCRFormUserCredentials> {

    @Override
    public void initialize(RemoteJCRImpersonator constraintAnnotation) {

    }

    /**
     * <p>Check whether or not the remote user we are trying to use has shared access enabled or is root</p>
     *
     * @param remoteJCRFormUserCredentials the credentials to check
     * @param constraintValidatorContext not used
     *
     * @return true if we can, false otherwise
     */
    @Override
    public boolean isValid(RemoteJCRFormUserCredentials remoteJCRFormUserCredentials, ConstraintValidatorContext constraintValidatorContext) {
        // The user is empty, let the constraint handle the mandatory field error
        if (StringUtils.isEmpty(remoteJCRFormUserCredentials.getUsername())) {
            // An empty user is left to the not-empty constraint.
            return true;
        }

        // Shared access is set to true or the user is root we can impersonate the other user
        return remoteJCRFormUserCredentials.isSharedAccess() || "root".equals(remoteJCRFormUserCredentials.getUsername());
    }
}
