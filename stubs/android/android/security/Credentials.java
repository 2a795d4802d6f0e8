/*
 * Compile-time stand-in for the hidden members of android.security.Credentials
 * (getInstance().unlock(Context)). The SDK's own class is loaded first at run time.
 */
package android.security;

import android.content.Context;
import android.content.Intent;

public class Credentials {
    public static final String UNLOCK_ACTION = "com.android.credentials.UNLOCK";

    private static final Credentials sInstance = new Credentials();

    public static Credentials getInstance() {
        return sInstance;
    }

    public void unlock(Context context) {
        Intent intent = new Intent(UNLOCK_ACTION);
        // The platform method catches and logs ActivityNotFoundException; here a missing unlock
        // activity throws.
        context.startActivity(intent);
    }
}
