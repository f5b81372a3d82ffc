/*
 * Shows the dialog matching the current UiEvent from the route search view model and maps each
 * dialog's outcome onto the screen's callbacks. Route events build a three-entry action sheet
 * whose payloads carry the favorite route, its history flag and a view mode; dispatchDialogResult
 * reads the payload back to pick the detail, timetable or map callback. Most result helpers run
 * their specific callback only on a positive outcome and then always call requestDialogDismiss, so
 * dismissal is requested whether the user chose or cancelled. Clear, Retry, Dismiss and a null
 * state draw nothing.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import app.account.AccountValidateDialog
import app.account.ResultResponder
import app.account.handleValidationResult
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.quatador.mobile.client.android.transit.bus.search.RouteSearchViewModel.UiEvent
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody
import com.quatador.mobile.client.android.transit.bus.ui.view.ListDialogWithSelection
import app.preference.dialog.PromotionDialog
import app.preference.dialog.SendRatingFeedbackDialog
import app.preference.dialog.PreferenceErrorDialog
import app.bus.input.Action
import app.bus.input.showBusActionDialog
import kotlinx.collections.immutable.persistentListOf
import app.mail.MailAction
import app.model.FavoriteRoute
import resources.R

@Composable
fun RouteSearchDialog(
    state: UiEvent?,
    onRouteDetailClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteTimeTableClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteMapClicked: (FavoriteRoute, Boolean) -> Unit,
    validateAccountResponder: ResultResponder,
    onReloginRequest: () -> Unit,
    onReloginFlowCompleted: (Boolean) -> Unit,
    requestMigration: () -> Unit,
    requestFeedBack: () -> Unit,
    requestSaveCityFilter: (Set<Int>) -> Unit,
    requestCleanHistory: () -> Unit,
    requestDialogDismiss: () -> Unit,
) {
  when (state) {
    is UiEvent.Route -> {
      val row = state.favoriteRoute
      val fromHistory = state.fromHistory
      val title = row.route.routeName
      // The payload, not the list position, decides the outcome: each entry carries the same route
      // and history flag with a different view mode.
      val actions =
          persistentListOf(
              Action.DrawableAction(
                  stringResource(R.string.txt_route_details),
                  RouteSearchDialogPayload(row, fromHistory, RouteSearchDialogPayload.ViewMode.Detail),
                  R.drawable.ic_schedule_black_24dp,
              ),
              Action.DrawableAction(
                  stringResource(R.string.bus_action_timetable),
                  RouteSearchDialogPayload(row, fromHistory, RouteSearchDialogPayload.ViewMode.TimeTable),
                  R.drawable.ic_contact_support_black_24dp,
              ),
              Action.DrawableAction(
                  stringResource(R.string.txt_route_map),
                  RouteSearchDialogPayload(row, fromHistory, RouteSearchDialogPayload.ViewMode.Map),
                  R.drawable.ic_place_black_24dp,
              ),
          )
      showBusActionDialog(
          title,
          true,
          actions,
          { action: Action<RouteSearchDialogPayload>? ->
            dispatchDialogResult(
                onRouteDetailClicked,
                onRouteMapClicked,
                onRouteTimeTableClicked,
                requestDialogDismiss,
                action,
            )
          },
      )
    }
    is UiEvent.AccountEvent -> {
      val account = state.event
      // Validation results are handled only when the composition is hosted by an
      // AppCompatActivity; in any other context this event shows nothing.
      val activity = (LocalContext.current as? AppCompatActivity)
      if (activity != null) {
        handleValidationResult(
            activity,
            account,
            validateAccountResponder,
            onReloginRequest,
            onReloginFlowCompleted,
        )
      }
    }
    is UiEvent.LoginRequired -> {
      // No callback is passed here, so this branch does not request dismissal itself.
      AccountValidateDialog()
    }
    is UiEvent.Promotion -> {
      val popUp = state.popUp
      PromotionDialog(
          popUp,
      ) { action: MailAction? ->
        onMigrationResult(requestMigration, requestFeedBack, requestDialogDismiss, action)
      }
    }
    is UiEvent.RatingFeedback -> {
      SendRatingFeedbackDialog({ invokeCallback(requestDialogDismiss) })
    }
    is UiEvent.CitySelect -> {
      val title = stringResource(R.string.txt_city_filter_title)
      val confirmText = stringResource(R.string.txt_confirm)
      val previousText = stringResource(R.string.txt_previous_step)
      // The options pair holds all cities first and the currently selected ones second.
      val cities = state.options.first
      val selected = state.options.second
      ListDialogWithSelection(
          title,
          confirmText,
          previousText,
          true,
          cities,
          selected,
          { selection ->
            onSelectionConfirmed(requestSaveCityFilter, requestDialogDismiss, selection)
          },
      )
    }
    is UiEvent.CleanHistoryConfirm -> {
      val title = stringResource(R.string.txt_route_history)
      val description = stringResource(R.string.txt_route_history_delete_confirm_msg)
      LorsaLiaWithBody(
          title,
          confirmButtonText = stringResource(R.string.txt_confirm),
          dismissButtonText = stringResource(R.string.txt_previous_step),
          body = description,
      ) { confirm: Boolean? ->
        onConfirmResult(requestCleanHistory, requestDialogDismiss, confirm)
      }
    }
    is UiEvent.Error -> {
      val errorCode = state.errorCode
      // Dismissal is the only outcome of the error dialog.
      PreferenceErrorDialog(errorCode, { invokeAction(requestDialogDismiss) })
    }
    UiEvent.Clear, UiEvent.Retry, UiEvent.Dismiss, null -> {
      // no content
    }
  }
}

/**
 * A null action means the sheet closed without a choice, so only the dismiss callback runs;
 * otherwise exactly one of the three route callbacks fires first. Example: choosing the timetable
 * entry for a history row calls onRouteTimeTableClicked(row, true) and then onDismiss.
 */
private fun dispatchDialogResult(
    onRouteDetailClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteMapClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteTimeTableClicked: (FavoriteRoute, Boolean) -> Unit,
    onDismiss: () -> Unit,
    action: Action<RouteSearchDialogPayload>?,
) {
  if (action != null) {
    // The cast relies on the sheet holding only RouteSearchDialogPayload values, as built in the
    // Route branch above.
    val payload = action.payload as RouteSearchDialogPayload
    val row = payload.favoriteRoute
    val fromHistory = payload.fromHistory
    val viewMode = payload.type
    when (viewMode) {
      RouteSearchDialogPayload.ViewMode.Detail -> {
        onRouteDetailClicked(row, fromHistory)
      }
      RouteSearchDialogPayload.ViewMode.Map -> {
        onRouteMapClicked(row, fromHistory)
      }
      RouteSearchDialogPayload.ViewMode.TimeTable -> {
        onRouteTimeTableClicked(row, fromHistory)
      }
    }
  }
  onDismiss()
}

private fun invokeAction(action: () -> kotlin.Unit) {
  action()
}

private fun onMigrationResult(
    onMigration: () -> kotlin.Unit,
    onSendMail: () -> kotlin.Unit,
    onDismiss: () -> kotlin.Unit,
    action: MailAction?,
) {
  // Migration and SendMail map to requestMigration and requestFeedBack; a null action, meaning the
  // dialog closed without a choice, only dismisses.
  when (action) {
    MailAction.Migration -> onMigration()
    MailAction.SendMail -> onSendMail()
      null -> Unit
  }
  onDismiss()
}

private fun invokeCallback(callback: () -> kotlin.Unit) {
  callback()
}

private fun onSelectionConfirmed(
    onSelect: (Set<Int>) -> kotlin.Unit,
    onDismiss: () -> kotlin.Unit,
    selection: Set<Int>?,
) {
  // A null or empty selection leaves the saved city filter untouched; for example, confirming with
  // no city ticked only dismisses.
  if (selection != null && !selection.isEmpty()) {
    onSelect(selection)
  }
  onDismiss()
}

private fun onConfirmResult(
    onConfirm: () -> kotlin.Unit,
    onDismiss: () -> kotlin.Unit,
    confirm: Boolean?,
) {
  // Only an explicit true clears the history; false or null, meaning the dialog was cancelled,
  // just dismisses.
  if (confirm == true) {
    onConfirm()
  }
  onDismiss()
}
