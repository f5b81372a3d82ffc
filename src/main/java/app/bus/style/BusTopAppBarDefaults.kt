package app.bus.style

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import m0.u0_2
import S.j0_2

object BusTopAppBarDefaults {
    fun surfaceColor() = u0_2.b.h()

    @Composable
    fun containerColor() = j0_2.a().H()

    fun toolbarHeight() = 56.dp

    fun expandedHeight() = 60.dp
}
