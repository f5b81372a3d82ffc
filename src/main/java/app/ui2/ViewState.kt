/*
 * Lists the loading and result states a view can be in.
 */
package app.ui2

enum class ViewState {
    InitLoading, PullRefresh, LoadingSuccess, Error
}
