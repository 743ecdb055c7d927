// Stand-in for the host platform: only the members that the parts call.
package org.selveno.services.usermanager;

public class SelvenoUser {

    private final String username;

    public SelvenoUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
