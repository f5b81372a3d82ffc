/*
 * Adds a groupId Int property to Bundle, backed by one shared delegate with its key and default
 * -1.
 */
package app.favorite.sort

import android.os.Bundle
import app.bus.contract.BundleIntDelegate

private val groupIdDelegate = BundleIntDelegate("bundle.key.group.id", -1)

var Bundle.groupId: Int by groupIdDelegate
