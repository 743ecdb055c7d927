/*
 * Holds the remote JCR mount point form as three parts (credentials, target folder, local folder
 * and name) and maps them to and from a mount node. populate copies an existing node's properties
 * into the parts for editing, and setProperties writes them back, encrypting the password on the
 * way. The target part shares the credentials object, so checks on the target folder can log in
 * with the entered URL, user and password.
 */
package org.selveno.services.content.remote.handler.form;

import java.io.Serializable;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.selveno.modules.external.admin.mount.AbstractMountPointFactory;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.remote.RemoteJCRConstants;
import org.selveno.utils.EncryptionUtils;

/**
 * The form representation of remote JCR factory.
 */
public class RemoteJCRForm extends AbstractMountPointFactory implements Serializable {

    private static final long serialVersionUID = 8107287937755574566L;

    RemoteJCRFormUserCredentials userCredentials = new RemoteJCRFormUserCredentials();
    /**
     * Receives the same credentials instance, so anything that reads credentials through the
     * target sees what the user typed into the credentials part.
     */
    RemoteJCRFormTarget target = new RemoteJCRFormTarget(userCredentials);
    RemoteJCRFormLocal local = new RemoteJCRFormLocal();

    /**
     * <p>getUserCredentials.</p>
     *
     * @return a {@link org.selveno.services.content.remote.handler.form.RemoteJCRFormUserCredentials} object.
     */
    public RemoteJCRFormUserCredentials getUserCredentials() {
        return userCredentials;
    }


    /**
     * <p>Setter for the field <code>userCredentials</code>.</p>
     */
    public void setUserCredentials(RemoteJCRFormUserCredentials userCredentials) {
        // The target keeps the credentials object it was built with, so replacing this field does
        // not change what the target refers to.
        this.userCredentials = userCredentials;
    }


    /**
     * <p>Getter for the field <code>target</code>.</p>
     *
     * @return a {@link org.selveno.services.content.remote.handler.form.RemoteJCRFormTarget} object.
     */
    public RemoteJCRFormTarget getTarget() {
        return target;
    }

    /**
     * <p>Setter for the field <code>target</code>.</p>
     */
    public void setTarget(RemoteJCRFormTarget target) {
        this.target = target;
    }

    /**
     * <p>Getter for the field <code>local</code>.</p>
     *
     * @return a {@link org.selveno.services.content.remote.handler.form.RemoteJCRFormLocal} object.
     */
    public RemoteJCRFormLocal getLocal() {
        return local;
    }

    /**
     * <p>Setter for the field <code>local</code>.</p>
     */
    public void setLocal(RemoteJCRFormLocal local) {
        this.local = local;
    }

    /**
     * <p>populate.</p>
     *
     * @param nodeWrapper a {@link org.selveno.services.content.JCRNodeWrapper} object.
     * @throws javax.jcr.RepositoryException if any.
     */
    public void populate(JCRNodeWrapper nodeWrapper) throws RepositoryException {
        setInEditMountPointNodePath(nodeWrapper.getPath());

        getUserCredentials().setUrl(nodeWrapper.getPropertyAsString(RemoteJCRConstants.URL));
        getUserCredentials().setUsername(nodeWrapper.getPropertyAsString(RemoteJCRConstants.USER));
        // Boolean.parseBoolean gives false for null or for any text other than "true" (ignoring
        // case), so a missing property means no shared access.
        getUserCredentials().setSharedAccess(Boolean.parseBoolean(nodeWrapper.getPropertyAsString(RemoteJCRConstants.SHARED_ACCESS)));
        getTarget().setTargetFolder(nodeWrapper.getPropertyAsString(RemoteJCRConstants.RELATIVE_ROOT));

        try {
            // The mount point property references a node whose path becomes the local folder. If
            // the property is missing, the exception caught below leaves the local folder
            // unchanged.
            getLocal().setLocalFolder(nodeWrapper.getProperty(RemoteJCRConstants.MOUNT_POINT).getNode().getPath());
        } catch (PathNotFoundException ignored) {
            // no mount point property set, leave the local folder empty
        }

        getLocal().setName(getName(nodeWrapper.getName()));
    }

    /** {@inheritDoc} */
    public String getName() {
        // Name and local path both come from the local part, as filled by populate or by the form.
        return getLocal().getName();
    }

    /** {@inheritDoc} */
    public String getLocalPath() {
        return getLocal().getLocalFolder();
    }

    /** {@inheritDoc} */
    public void setProperties(JCRNodeWrapper mountNode) throws RepositoryException {
        mountNode.setProperty(RemoteJCRConstants.URL, userCredentials.getUrl());
        mountNode.setProperty(RemoteJCRConstants.USER, userCredentials.getUsername());
        // The password is stored encrypted and populate never reads it back, so after populate the
        // credentials part holds no password from the node.
        mountNode.setProperty(RemoteJCRConstants.PASSWORD, EncryptionUtils.passwordBaseEncrypt(userCredentials.getPassword()));
        // Written as a boolean; populate reads it back as text and parses it.
        mountNode.setProperty(RemoteJCRConstants.SHARED_ACCESS, userCredentials.isSharedAccess());
        mountNode.setProperty(RemoteJCRConstants.RELATIVE_ROOT, target.getTargetFolder());
    }

    /** {@inheritDoc} */
    public String getMountNodeType() {
        return RemoteJCRConstants.JNT_REMOTE_JCR_MOUNT_POINT;
    }
}
