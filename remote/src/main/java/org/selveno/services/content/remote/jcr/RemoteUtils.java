package org.selveno.services.content.remote.jcr;

import org.apache.commons.lang.StringUtils;

/**
 * Utilities on remote JCR servers.
 */
public class RemoteUtils {

    /** Path of the JCR remoting servlet on a remote server. */
    public static final String REMOTING_PATH = "/server";

    /**
     * @param address the address of the remote server, as typed in the form, e.g. <code>http://host:8080</code>
     * @return the JCR remoting address of that server
     */
    public String getUrl(String address) {
        return StringUtils.removeEnd(address, "/") + REMOTING_PATH;
    }
}
