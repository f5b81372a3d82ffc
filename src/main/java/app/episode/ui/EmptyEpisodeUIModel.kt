/*
 * Declares a ListItemModel type that adds no fields or state.
 */
package app.episode.ui

class EmptyEpisodeUIModel : ListItemModel
