package org.selveno.services.content.remote.handler.form;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;

import org.selveno.services.content.remote.handler.form.validator.RemoteJCRFolder;

/**
 * The target partial of the remote JCR form: the remote folder to mount, checked with the credentials typed in the
 * same form.
 */
@RemoteJCRFolder
public class RemoteJCRFormTarget implements Serializable {

    private static final long serialVersionUID = 2950162742117339518L;

    private final RemoteJCRFormUserCredentials remoteJCRFormUserCredentials;

    @NotEmpty
    private String targetFolder;

    public RemoteJCRFormTarget(RemoteJCRFormUserCredentials remoteJCRFormUserCredentials) {
        this.remoteJCRFormUserCredentials = remoteJCRFormUserCredentials;
    }

    public RemoteJCRFormUserCredentials getRemoteJCRFormUserCredentials() {
        return remoteJCRFormUserCredentials;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
    }
}
