// Stand-in for Firebase's instance-id result (see FirebaseInstanceId in this folder).
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * Only getToken here; the real interface also has getId.
     */
    String getToken();
}
