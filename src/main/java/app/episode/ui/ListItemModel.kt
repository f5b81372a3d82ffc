package app.episode.ui

/**
 * A row of a podcast list; each kind of row is its own model class.
 */
interface ListItemModel

typealias UIModel = ListItemModel
