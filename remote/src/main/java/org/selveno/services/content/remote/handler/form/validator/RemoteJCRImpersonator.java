/*
 * Class-level Bean Validation constraint on the credentials partial, so its validator can weigh
 * the user name and the shared-access flag together.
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
 * {@link RemoteJCRImpersonatorValidator}.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = RemoteJCRImpersonatorValidator.class)
public @interface RemoteJCRImpersonator {

    /**
     * Per the tests, "editor" fails unless shared access is on, and "root" passes without it.
     */
    String message() default "the user can only be impersonated with shared access or as root";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
