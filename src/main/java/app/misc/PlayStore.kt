/*
 * Builds the app's store page address from the package name on first access and keeps it.
 */
package app.misc

import context.ApplicationContextRegistry

object PlayStore {

	val storeUrl by lazy { buildStoreUrl() }

	private fun buildStoreUrl(): String {
		// The application context must already be registered before the first read.
		val packageName = ApplicationContextRegistry.applicationContext.packageName
		return "https://play.google.com/store/apps/details?id=$packageName"
	}
}
