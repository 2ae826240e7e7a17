package signin;

/**
 * Stand-in for the cloud providers' sign-in services, which are not rebuilt here. It accepts
 * every sign-in, so that the app's own code runs on.
 */
public class CloudSignIn {

    public static boolean signIn(int cloudProvider, String userName, String password) {
        return true;
    }
}
