/*
 * Pairs a prompt string with a rule for validating a value. NonEmptyText fixes the rule to
 * non-null, non-empty values, and LimitedText builds its text from maxLength and fixes the rule to
 * that length; the two nested classes supply the rest from string resources.
 */
package app.bus.input

import android.content.Context
import app.resources2.ResourceIds2

/**
 * 提供提示文本，并校验输入值是否符合要求。
 */
interface TextProvider {
    fun getText(context: Context): String
    fun isValid(value: String?): Boolean
    class CountLabel : LimitedText() {
        override fun formatText(context: Context, count: Int): String =
            context.getString(ResourceIds2.lengthLimitFormat, count)
    }
    class EmptyLabel : NonEmptyText() {
        override fun getText(context: Context): String =
            context.getString(ResourceIds2.emptyText)
    }
    abstract class NonEmptyText : TextProvider {
        final override fun isValid(value: String?): Boolean = !value.isNullOrEmpty()
    }
    abstract class LimitedText(private val maxLength: Int = 35) : TextProvider {
        abstract fun formatText(context: Context, count: Int): String
        final override fun getText(context: Context): String = formatText(context, maxLength)
        /**
         * Null is treated as empty and passes; with the default 35, a 35-character value passes
         * and a 36-character one fails.
         */
        final override fun isValid(value: String?): Boolean {
            return value.orEmpty().length <= maxLength
        }
    }
}
