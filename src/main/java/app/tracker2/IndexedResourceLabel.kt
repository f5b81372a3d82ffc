/*
 * Length rule for the second tracker input, whose error text is the same resource string whatever
 * position is passed.
 */
package app.tracker2

import android.content.Context
import app.bus.input.TextProvider as InputRule
import app.resources2.ResourceIds2

/**
 * 第二個輸入欄位的長度規則，訊息取自資源字串。
 */
class IndexedResourceLabel : InputRule.LimitedText() {
    override fun formatText(context: Context, position: Int): String {
        return context.getString(ResourceIds2.tracker_path_limit_error)
    }
}
