/*
 * Declares a runtime-visible class marker annotation that subclasses also report through
 * reflection.
 */
package annotations

import java.lang.annotation.Inherited

@MustBeDocumented
@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class InheritedMarker
