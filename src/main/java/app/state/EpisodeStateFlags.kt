/*
 * Declares a BaseModel contract whose implementers report whether they are playable.
 */
package app.state

import app.base.BaseModel

interface EpisodeStateFlags : BaseModel {
    fun isPlayable(): Boolean
}
