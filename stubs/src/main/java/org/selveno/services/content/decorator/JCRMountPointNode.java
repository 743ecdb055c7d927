// Stand-in for the host platform: only the members that the parts call.
package org.selveno.services.content.decorator;

public class JCRMountPointNode {

    public enum MountStatus {
        waiting
    }
}
