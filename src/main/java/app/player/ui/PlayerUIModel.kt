/*
 * Bundles an episode's UI model with the player's progress text and playback speed.
 */
package app.player.ui

import app.episode.ui.EpisodeUIModel
import app.episode.ui.UIModel

data class PlayerUIModel(
    val episodeUIModel: EpisodeUIModel,
    val playProgressDisplayText: String,
    val playSpeed: Float
) : UIModel
