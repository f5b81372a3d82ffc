/*
 * Non-empty rule for the second tracker input, whose message is taken from the path hint resource
 * string.
 */
package app.tracker2

import android.content.Context
import app.bus.input.TextProvider as InputRule
import app.resources2.ResourceIds2

/**
 * 第二個輸入欄位的非空白規則，訊息取自資源字串。
 */
class NamedResourceLabel : InputRule.NonEmptyText() {
    override fun getText(context: Context): String {
        return context.getString(ResourceIds2.tracker_path_hint)
    }
}
