package formatting

import android.content.Context
import java.text.NumberFormat

/**
 * Counts as the user's locale writes them, "1,234".
 */
object CountFormatter {
    fun format(context: Context, count: Int): String =
        NumberFormat.getIntegerInstance(context.resources.configuration.locales[0]).format(count)
}
