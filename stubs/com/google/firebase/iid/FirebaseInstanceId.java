// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase, not served by Maven Central), with the
// members that the project calls. A plain stand-in: there is no Firebase service here, so it has no token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId s_instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return s_instance;
    }

    /**
     * No token: null.
     */
    public String getToken() {
        return null;
    }

    /**
     * No request has failed: a task that finished with no result and no exception.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(null);
    }
}
