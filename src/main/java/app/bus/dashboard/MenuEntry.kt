/*
 * Defines the fixed set of dashboard menu entries, each pairing a label resource id with an icon
 * resource id; being a sealed class of singleton objects, entries compare by identity and a when
 * over them can be exhaustive.
 */
package app.bus.dashboard

import app.resources2.ResourceIds
import app.resources2.ResourceIds2

sealed class MenuEntry(
    val labelRes: Int,
    val iconRes: Int
) {
    object FirstWidget : MenuEntry(ResourceIds2.K0, ResourceIds.T)
    object SecondWidget : MenuEntry(ResourceIds2.L0, ResourceIds.U)
    object ThirdWidget : MenuEntry(ResourceIds2.M0, ResourceIds.X)
    object FourthWidget : MenuEntry(ResourceIds2.O0, ResourceIds.Y)
    object FifthWidget : MenuEntry(ResourceIds2.Q0, ResourceIds.a0)
    object SixthWidget : MenuEntry(ResourceIds2.R0, ResourceIds.c0)
    object SeventhWidget : MenuEntry(ResourceIds2.S0, ResourceIds.d0)
    object TaichungWidget : MenuEntry(ResourceIds2.T0, ResourceIds.e0)
    object TaipeiWidget : MenuEntry(ResourceIds2.U0, ResourceIds.f0)
}
