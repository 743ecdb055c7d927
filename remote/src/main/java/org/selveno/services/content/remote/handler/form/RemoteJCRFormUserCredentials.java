/*
 * Holds the connection fields of the remote JCR form. Besides @NotEmpty on the three strings, two
 * class-level constraints validate the object as a whole, so their validators see every field at
 * once.
 */
package org.selveno.services.content.remote.handler.form;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;

import org.selveno.services.content.remote.handler.form.validator.RemoteJCRAuth;
import org.selveno.services.content.remote.handler.form.validator.RemoteJCRImpersonator;

/**
 * The user credentials partial of the remote JCR form: where the remote repository is and who logs in on it.
 */
@RemoteJCRAuth
@RemoteJCRImpersonator
public class RemoteJCRFormUserCredentials implements Serializable {

    private static final long serialVersionUID = -3518349815726512378L;

    /**
     * NotEmpty rejects both null and "".
     */
    @NotEmpty
    private String url;

    @NotEmpty
    private String username;

    @NotEmpty
    private String password;

    /**
     * Defaults to false; the tests show a user other than root then fails RemoteJCRImpersonator
     * unless this is set.
     */
    private boolean sharedAccess;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSharedAccess() {
        return sharedAccess;
    }

    public void setSharedAccess(boolean sharedAccess) {
        this.sharedAccess = sharedAccess;
    }
}
