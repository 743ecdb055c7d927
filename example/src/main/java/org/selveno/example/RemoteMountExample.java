/*
 * Drives RemoteJCRMountPointFactoryHandler the way the admin web flow does. A mock request
 * context, carrying the edit parameter when an eighth argument is given, goes to init; the three
 * form partials are then filled from the arguments and each is checked with Bean Validation.
 * Finally the remote and local folder lists are printed and the mount point is saved. Violations
 * are only printed, so save runs whether or not the partials are valid.
 */
package org.selveno.example;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.selveno.modules.external.admin.mount.AbstractMountPointFactoryHandler;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.remote.handler.RemoteJCRMountPointFactoryHandler;
import org.selveno.services.content.remote.handler.form.RemoteJCRFormUserCredentials;
import org.springframework.webflow.test.MockRequestContext;

/**
 * Plays the host's part of the remote JCR mount point admin flow.
 * Arguments: url user password sharedAccess targetFolder localFolder name [path of a mount point to edit].
 */
public class RemoteMountExample {

    public static void main(String[] args) {
        MockRequestContext context = new MockRequestContext();
        if (args.length > 7) {
            // In edit mode init preloads the partials from the saved mount point, and the setters
            // below overwrite those values.
            context.putRequestParameter(AbstractMountPointFactoryHandler.EDIT_PARAMETER, args[7]);
        }
        // as the web flow creates its handler variable: autowired from the modules' Spring context
        RemoteJCRMountPointFactoryHandler handler = SpringContextSingleton.getContext()
                .getAutowireCapableBeanFactory().createBean(RemoteJCRMountPointFactoryHandler.class);
        // Runs before any form getter, as in the flow, so the partials filled below are the ones
        // init set up.
        handler.init(context);

        RemoteJCRFormUserCredentials credentials = handler.getUserCredentialsForm();
        credentials.setUrl(args[0]);
        credentials.setUsername(args[1]);
        credentials.setPassword(args[2]);
        // Anything other than "true", in any letter case, gives false.
        credentials.setSharedAccess(Boolean.parseBoolean(args[3]));
        handler.getTargetForm().setTargetFolder(args[4]);
        handler.getLocalForm().setLocalFolder(args[5]);
        handler.getLocalForm().setName(args[6]);

        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        // Each partial is validated separately, so class-level constraints such as RemoteJCRAuth
        // see only the object they annotate.
        for (Object partial : new Object[] {credentials, handler.getTargetForm(), handler.getLocalForm()}) {
            for (ConstraintViolation<Object> violation : validator.validate(partial)) {
                System.out.println("invalid " + partial.getClass().getSimpleName() + " "
                        + violation.getPropertyPath() + ": " + violation.getMessage());
            }
        }
        // true lists folders on the remote repository using the typed credentials; false lists
        // local folders.
        System.out.println("remote folders: " + handler.getFolderList(true));
        System.out.println("local folders: " + handler.getFolderList(false));
        System.out.println("saved: " + handler.save());
    }
}
