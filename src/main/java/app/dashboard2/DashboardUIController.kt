/*
 * Turns the simple-mode Boolean flow from settingsHelper and a held promotions list into the
 * dashboard's widget, menu, promotion and menu-state values. widgetsFlow and menuFlow map each
 * Boolean through small hand-written Flow and collector pairs that call the private builders.
 * promotionsFlow and menuState combine the Boolean with the latest promotions. The current*
 * methods run the same builders once against settingsHelper.isSimpleMode for synchronous reads.
 * Dialog calls and listener registration are forwarded unchanged to their holders.
 */
package app.dashboard2

import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import app.bus.dashboard.HomeItem
import app.bus.dashboard.MenuEntry
import app.bus.dashboard.MenuState
import app.bus.dashboard.MessageKind
import app.bus.dashboard.Prompt
import app.dialog.DialogStateHolder
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import app.bus.repository.ConfigSnapshot
import app.settings.Region2
import app.settings.SettingsHelper

class DashboardUIController(
    private val settingsHelper: SettingsHelper,
    private val promotionsEnabled: Boolean,
    private val region: Region2,
    private val dialogController: DialogStateHolder = DialogStateHolder(),
    private val configRepository: ConfigSnapshot = ConfigSnapshot(),
) {
    /**
     * Starts at null, meaning no promotions have arrived yet, which buildMenu reports as loading;
     * updatePromotions is its only writer.
     */
    private val promotionsState = MutableStateFlow<ImmutableList<DashboardPromotion>?>(null)
    private val enabledFlow = settingsHelper.isSimpleModeFlow

    /**
     * Cold: every collector subscribes to enabledFlow anew and gets one rebuilt list per emitted
     * Boolean.
     */
    val widgetsFlow: Flow<ImmutableList<MenuEntry>> = WidgetsFlow(enabledFlow, this)
    val menuFlow: Flow<ImmutableList<MessageKind>> = MenuItemsFlow(enabledFlow, this)
    /**
     * promotionsState always holds a value, so combine first emits once enabledFlow emits, and
     * again whenever either side changes.
     */
    val promotionsFlow: Flow<ImmutableList<DashboardPromotion>?> =
        combine(enabledFlow, promotionsState) { simpleMode, promotions -> promotionsFor(this, simpleMode, promotions) }
    val menuState: Flow<MenuState> =
        combine(enabledFlow, promotionsState) { simpleMode, promotions -> menuFor(this, simpleMode, promotions) }

    /**
     * Read once at construction, so later changes in configRepository are not reflected here.
     */
    val isFeatureEnabled: Boolean = configRepository.featureEnabled

    fun dialogFlow(): StateFlow<Prompt?> = dialogController.dialogFlow
    fun showDialog(dialog: Prompt) { dialogController.show(dialog) }
    fun dismissDialog() { dialogController.dismiss() }
    /**
     * Assigning re-runs promotionsFlow and menuState; StateFlow drops an assignment equal to the
     * current value.
     */
    fun updatePromotions(promotions: ImmutableList<DashboardPromotion>) {
        promotionsState.value = promotions
    }

    fun unregisterListeners() {
        settingsHelper.unregisterListeners()
    }

    fun registerListeners() {
        settingsHelper.registerListeners()
    }

    fun currentWidgets(): ImmutableList<MenuEntry> = buildWidgets(settingsHelper.isSimpleMode)

    /**
     * Passes null promotions, so the result reports loading whenever simple mode or
     * promotionsEnabled is on and has no promotion items.
     */
    fun currentMenuState(): MenuState = buildMenu(settingsHelper.isSimpleMode, null)

    /**
     * Unlike currentMenuState, the caller supplies the promotions, so the result reflects whatever
     * list is passed.
     */
    fun currentPromotions(promotions: ImmutableList<DashboardPromotion>?): ImmutableList<DashboardPromotion>? =
        buildPromotions(settingsHelper.isSimpleMode, promotions)

    fun currentMenuItems(): ImmutableList<MessageKind> = buildMenuItems(settingsHelper.isSimpleMode)


    private fun buildWidgets(simpleMode: Boolean): ImmutableList<MenuEntry> {
        val state = if (simpleMode) emptyList() else defaultWidgets()
        return state.toImmutableList()
    }

    private fun buildMenu(simpleMode: Boolean, promotions: List<DashboardPromotion>?): MenuState {
        // Loading only while promotions are null and would be shown; with simpleMode and
        // promotionsEnabled both false, null gives false.
        val waitingForPromotions = promotions == null && (simpleMode || promotionsEnabled)
        // Simple mode always lists the eight icon-wall widgets, then NoPromotion, then each
        // promotion, e.g. two promotions give eleven items.
        val items = if (simpleMode) {
            val defaults = defaultWidgets().map { widget -> HomeItem.IconWall(widget) }
            val afterDefaults = defaults + HomeItem.NoPromotion
            val promotionList = promotions.orEmpty()
            val promotionItems = buildList {
                promotionList.forEach { promo -> add(HomeItem.Promotion(promo)) }
            }
            afterDefaults + promotionItems
        } else if (promotionsEnabled) {
            promotions.orEmpty().map { promo -> HomeItem.Promotion(promo) }
        } else {
            emptyList()
        }
        return MenuState(
            isMenuLoading = waitingForPromotions,
            menuItems = items.toImmutableList()
        )
    }

    private fun buildMenuItems(simpleMode: Boolean): ImmutableList<MessageKind> {
        val items = if (simpleMode) {
            listOf(MessageKind.Account)
        } else {
            listOf(MessageKind.Message, MessageKind.Account)
        }
        return items.toImmutableList()
    }

    private fun buildPromotions(
        simpleMode: Boolean,
        promotions: ImmutableList<DashboardPromotion>?,
    ): ImmutableList<DashboardPromotion>? {
        // Simple mode or promotionsEnabled give an empty list; only when both are false does the
        // input pass through, null included.
        val base = if (simpleMode || promotionsEnabled) emptyList() else promotions
        return base?.toImmutableList()
    }

    private fun defaultWidgets(): List<MenuEntry> {
        val baseMenuItems = listOf(
            MenuEntry.FirstWidget,
            MenuEntry.SecondWidget,
            MenuEntry.ThirdWidget,
            MenuEntry.FourthWidget,
            MenuEntry.FifthWidget,
            MenuEntry.SixthWidget,
            MenuEntry.SeventhWidget,
        )
        // Used as an expression, this when must cover every Region2 value, so a new region fails
        // to compile until it gets a branch.
        val regionMenuItem = when (region) {
            Region2.Taichung -> MenuEntry.TaichungWidget
            Region2.Taipei, Region2.Taiwan -> MenuEntry.TaipeiWidget
        }
        // Always eight entries: the seven fixed widgets followed by one regional widget.
        return baseMenuItems + regionMenuItem
    }

    /**
     * Wraps the downstream collector so each upstream Boolean becomes a widget list, with no
     * buffering or deduplication.
     */
    private class WidgetsFlow(
        private val upstream: Flow<Boolean>,
        private val controller: DashboardUIController,
    ) : Flow<ImmutableList<MenuEntry>> {
        override suspend fun collect(collector: FlowCollector<ImmutableList<MenuEntry>>) {
            upstream.collect(WidgetsCollector(collector, controller))
        }
    }

    private class WidgetsCollector(
        private val upstream: FlowCollector<ImmutableList<MenuEntry>>,
        private val controller: DashboardUIController,
    ) : FlowCollector<Boolean> {
        /**
         * Rebuilds on every emission, so repeated equal Booleans yield repeated equal lists.
         */
        override suspend fun emit(value: Boolean) {
            upstream.emit(widgetsFor(controller, value))
        }
    }

    private class MenuItemsFlow(
        private val upstream: Flow<Boolean>,
        private val controller: DashboardUIController,
    ) : Flow<ImmutableList<MessageKind>> {
        override suspend fun collect(collector: FlowCollector<ImmutableList<MessageKind>>) {
            upstream.collect(MenuItemsCollector(collector, controller))
        }
    }

    private class MenuItemsCollector(
        private val upstream: FlowCollector<ImmutableList<MessageKind>>,
        private val controller: DashboardUIController,
    ) : FlowCollector<Boolean> {
        /**
         * Simple mode yields only Account; otherwise Message precedes Account.
         */
        override suspend fun emit(value: Boolean) {
            upstream.emit(menuItemsFor(controller, value))
        }
    }

    /**
     * These helpers let the combine lambdas and collectors reach the controller's private builders
     * by passing the controller explicitly.
     */
    private companion object {
        private fun widgetsFor(controller: DashboardUIController, simpleMode: Boolean): ImmutableList<MenuEntry> =
            controller.buildWidgets(simpleMode)

        private fun menuItemsFor(controller: DashboardUIController, simpleMode: Boolean): ImmutableList<MessageKind> =
            controller.buildMenuItems(simpleMode)

        private fun promotionsFor(
            controller: DashboardUIController,
            simpleMode: Boolean,
            promotions: ImmutableList<DashboardPromotion>?,
        ): ImmutableList<DashboardPromotion>? = controller.buildPromotions(simpleMode, promotions)

        private fun menuFor(
            controller: DashboardUIController,
            simpleMode: Boolean,
            promotions: List<DashboardPromotion>?,
        ): MenuState = controller.buildMenu(simpleMode, promotions)
    }
}
