/*
 * Single-method task that can be passed as a lambda; @Keep preserves it under code shrinking.
 */
package privacy

import androidx.annotation.Keep

@Keep
fun interface HandlerTask {
    fun run()
}
