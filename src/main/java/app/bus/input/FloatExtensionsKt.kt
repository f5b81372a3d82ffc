/*
 * Returns the Float from the receiver's a().p() chain, or 0f when that chain throws any Exception.
 */
package app.bus.input

import S.p_2

// 读取失败时返回 0
fun p_2.fontScaleOrZero():Float {
    return try {
        this.a().p()
    } catch (e:java.lang.Exception) {
        0f
    }
}
