/*
 * Class-level Bean Validation constraint on the credentials partial, so its validator gets url,
 * username and password together.
 */
package org.selveno.services.content.remote.handler.form.validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Checked on a {@link org.selveno.services.content.remote.handler.form.RemoteJCRFormUserCredentials RemoteJCRFormUserCredentials} by
 * {@link RemoteJCRAuthValidator}.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = RemoteJCRAuthValidator.class)
public @interface RemoteJCRAuth {

    /**
     * Per the tests, a wrong password raises this violation, while an empty password raises only
     * NotEmpty and RemoteJCRImpersonator.
     */
    String message() default "the credentials do not log in on the remote repository";

    /**
     * Empty means the constraint belongs to the Default group only.
     */
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
