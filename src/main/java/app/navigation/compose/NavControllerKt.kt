/*
 * Creates and remembers a t_2 controller for Compose through single-letter library calls.
 * newNavController builds one from a Context and passes d_2, e_2 and g_2 instances to F().b, in
 * that order. rememberNavController then passes each vararg contributor to F().b as well. State is
 * kept by a saver whose save side returns the Bundle from e0. Its restore side builds a fresh
 * controller the same way and hands that Bundle to c0.
 */
package app.navigation.compose

import K1.A_2
import K1.o_2
import K1.t_2
import L1.d_2
import L1.e_2
import L1.g_2
import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import d0.b_2
import d0.j_2
import d0.k_2
import d0.l_2

// Saves the controller's state into a Bundle.
private object NavControllerSaver : (l_2, t_2) -> Bundle {
    override fun invoke(scope: l_2, navController: t_2): Bundle {
        return navController.e0()
    }

}

// Restores a fresh controller from the saved Bundle.
private fun createSaver(appContext: Context): j_2<t_2, *> {
    return k_2.a(NavControllerSaver) {
        val restoredController: t_2 = getNavController(appContext)
        restoredController.c0(it)
        restoredController
    }
}

fun getNavController(appContext: Context): t_2 {
    return newNavController(appContext)
}

private fun newNavController(appContext: Context): t_2 {
    return t_2(appContext).apply { F().b(d_2(F())) }
        .apply { F().b(e_2()) }.apply { F().b(g_2()) }
}

@Composable
fun rememberNavController(
    vararg NavGraphContributor: A_2<out o_2>,
): t_2 {
    val appContext: Context = LocalContext.current
    val navController = b_2.b(
        *NavGraphContributor,
        saver = createSaver(appContext),
        init = { getNavController(appContext) })
    for (navGraphContributor in NavGraphContributor) {
        navController.F().b(navGraphContributor)
    }
    return navController
}
