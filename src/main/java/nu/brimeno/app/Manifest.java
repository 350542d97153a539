/*
 * Holds string constants naming two custom permissions under the app's own package.
 */
package nu.brimeno.app;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="nu.brimeno.app.permission.C2D_MESSAGE";

        public static final java.lang.String PushHandlerActivity="nu.brimeno.app.permission.PushHandlerActivity";
    }
}
