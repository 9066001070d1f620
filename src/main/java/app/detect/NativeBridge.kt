package app.detect

import android.content.Context
import android.util.Pair
import com.aheaditec.talsec_security.security.Natives
import java.security.cert.X509Certificate

/**
 * Each method passes its arguments unchanged to Natives.a and returns the result.
 */
object NativeBridge {
    /**
     * JvmStatic exposes these as static methods to Java callers.
     */
    @JvmStatic
    fun getNativeHash(context: Context, args: Array<String>): String {
        return Natives.a.d(context, args)
    }

    @JvmStatic
    fun getNativeToken(context: Context, args: Array<String>): String {
        return Natives.a.e(context, args)
    }

    @JvmStatic
    fun getCertificatePair(context: Context, args: Array<String>): Pair<String, X509Certificate> {
        return Natives.a.a(context, args)
    }
}
