package callcore

import android.os.Build

object TelecomSupport {
    /** A self-managed ConnectionService can run from API 26. */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
