/*
 * The DAO's SQL writes 'TRUE' and 'FALSE' literally, so these names must stay.
 */
package app.follow

enum class FollowState {
    TRUE,FALSE,UNKNOWN
}
