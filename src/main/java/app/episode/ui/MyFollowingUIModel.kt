package app.episode.ui

import app.follow.FollowDbItem

/**
 * The row of followed podcasts on the discover page.
 */
data class MyFollowingUIModel(val followings: List<FollowDbItem>) : ListItemModel

typealias FollowingUIModel = MyFollowingUIModel
