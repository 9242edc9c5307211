// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase, not served by Maven Central), the result type of
// FirebaseInstanceId.getInstanceId()'s task; the project calls none of its members.
package com.google.firebase.iid;

public interface InstanceIdResult {
}
