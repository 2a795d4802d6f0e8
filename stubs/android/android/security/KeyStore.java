/*
 * Stand-in for the hidden platform class android.security.KeyStore (the credential store daemon
 * client), which SDK 35 no longer has. It has no daemon to ask, so it reports an unlocked store.
 */
package android.security;

public class KeyStore {
    public static final int NO_ERROR = 1;
    public static final int LOCKED = 2;

    public enum State { UNLOCKED, LOCKED, UNINITIALIZED }

    private static final KeyStore sInstance = new KeyStore();

    public static KeyStore getInstance() {
        return sInstance;
    }

    public State state() {
        return State.UNLOCKED;
    }

    /**
     * Always NO_ERROR here; the platform test() asks the keystore daemon.
     */
    public int test() {
        return state() == State.UNLOCKED ? NO_ERROR : LOCKED;
    }
}
