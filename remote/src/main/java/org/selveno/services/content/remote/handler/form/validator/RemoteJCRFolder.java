/*
 * Class-level Bean Validation constraint on the target partial, so its validator reaches both the
 * target folder and the credentials the target holds.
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
 * Checked on a {@link org.selveno.services.content.remote.handler.form.RemoteJCRFormTarget RemoteJCRFormTarget} by
 * {@link RemoteJCRFolderValidator}.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = RemoteJCRFolderValidator.class)
public @interface RemoteJCRFolder {

    /**
     * Per the tests, a missing path, a path to a file, and credentials with a null user name each
     * produce this violation.
     */
    String message() default "the target folder is not a folder of the remote repository";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
