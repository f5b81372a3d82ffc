/*
 * A single shared list item that marks an empty discover list.
 */
package app.discover2

import app.episode.ui.ListItemModel

object DiscoverEmptyUIModel : ListItemModel
