/*
 * Handler subclass adding no message handling of its own.
 */
package hu.renvidor.miskolc;

import android.os.Handler;

final class UiHandler extends Handler {
    UiHandler() {
    }
}
