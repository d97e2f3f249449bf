/*
 * Hands each message's byte array and arg1 to NativeHelper.parse; returning false lets the
 * Handler's own handleMessage run too.
 */
package app.cardboard

import android.os.Handler
import android.os.Message

import com.mibelio.litchi.vue.NativeHelper

object ByteParseHandler : Handler.Callback {
    override
    fun handleMessage(message: Message): Boolean {
        NativeHelper.parse(message.obj as ByteArray, message.arg1)

        return false
    }
}
