/*
 * Holds the custom permission name that restricts senders to this app's receivers.
 */
package talmerix.com.keydriver;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "talmerix.com.keydriver.permission.C2D_MESSAGE";
    }

}
