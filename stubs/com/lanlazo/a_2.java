// Stand-in for com.lanlazo.a_2, the resource ids of the camera SDK (not served). As with any library's resource
// ids in an app build, each takes the value of the app's resource of the same name (atws.app.R), looked up by
// name so that stubs/ compiles without the generated R.
package com.lanlazo;

public class a_2 {

    public static class c_2 {
        public static final int messageTextView = appId("messageTextView");
    }

    private static int appId(String name) {
        try {
            return Class.forName("atws.app.R$id").getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no resource id " + name, e);
        }
    }
}
