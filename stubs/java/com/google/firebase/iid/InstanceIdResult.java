// Stand-in for Firebase instance id (com.google.firebase.iid.InstanceIdResult): the push token of this app instance.
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * The real interface also declares getId.
     */
    String getToken();
}
