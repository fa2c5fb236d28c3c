/*
 * Activity declaring only an initial state constant of zero.
 */
package app.util;

import android.app.Activity;

public final class StartActivity extends Activity {
    public static final int INITIAL_STATE = 0;
}
