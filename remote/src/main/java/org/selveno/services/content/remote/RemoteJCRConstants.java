/*
 * Holds the node type name and the property keys that the remote JCR mount point form uses to read
 * and write mount nodes.
 */
package org.selveno.services.content.remote;

/**
 * <p>Constants definitions for remote JCR integration.</p>
 */
public class RemoteJCRConstants {

    // Node type
    public static final String JNT_REMOTE_JCR_MOUNT_POINT = "jnt:remoteJcrMountPoint";

    // Properties
    public static final String URL = "url";
    public static final String USER = "user";
    public static final String SHARED_ACCESS = "sharedAccess";
    public static final String RELATIVE_ROOT = "relativeRoot";
    public static final String MOUNT_POINT = "mountPoint";
    /**
     * Written encrypted by RemoteJCRForm.setProperties but never read back by populate.
     */
    public static final String PASSWORD = "password";

}
