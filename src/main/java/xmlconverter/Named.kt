/*
 * Runtime retention lets converter factories read this name from the annotations Retrofit passes
 * in.
 */
package xmlconverter

@Retention(AnnotationRetention.RUNTIME)
annotation class Named(val name: String)
