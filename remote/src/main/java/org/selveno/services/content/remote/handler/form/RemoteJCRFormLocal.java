package org.selveno.services.content.remote.handler.form;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;

/**
 * The local partial of the remote JCR form: the mount point's name and the local folder it is mounted on.
 */
public class RemoteJCRFormLocal implements Serializable {

    private static final long serialVersionUID = -6384011249613508275L;

    @NotEmpty
    private String name;

    private String localFolder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    public void setLocalFolder(String localFolder) {
        this.localFolder = localFolder;
    }
}
