/*
 * Computes the values handed to an x_2 through o0 and p0 for a p_2 and its parent.
 * applyGroupSummary passes o0 either a summary built straight from the a() entry or one built from
 * how many children pass the w() check. applyGroupMarker passes p0 a marker from the b() entry and
 * then one from the node's rank among such siblings. isWithinRange decides which argument slot
 * those counts go in, and the object keeps no state.
 */
package app.transit.map

import F0.b_2
import F0.c_2
import F0.m_2
import F0.p_2
import F0.s_2
import geometry.shape.f_2
import geometry.shape.g_2
import o1.x_2
import kotlin.math.abs

/**
 * Builds the summary info for a node and the marker info for its marked children.
 */
object StopProximityHelper {

    // Sums the distances between neighbouring nodes and compares the two components of that sum.
    private fun isWithinRange(points: List<p_2>): Boolean {
        // This check also protects reduce below, which throws on an empty list; two or more points
        // give at least one pair.
        if (points.size < 2) return true

        val diffs = points.zipWithNext { a, b ->
            f_2.d(
                g_2.a(
                    abs(f_2.o(a.i().k()) - f_2.o(b.i().k())),
                    abs(f_2.p(a.i().k()) - f_2.p(b.i().k()))
                )
            )
        }

        val total = diffs.reduce { acc, next ->
            f_2.d(f_2.t(acc.x(), next.x()))
        }.x()

        return f_2.f(total) < f_2.e(total)
    }

    @JvmStatic
    fun hasStopOrRouteInfo(route: p_2): Boolean =
        m_2.a(route.m(), s_2.a_5.a()) != null ||
                m_2.a(route.m(), s_2.a_5.v()) != null

    private fun isNegativeRange(range: b_2): Boolean = range.b() < 0 || range.a() < 0

    private fun toSummary(range: b_2): x_2.e_2 = x_2.e_2.a(range.b(), range.a(), false, 0)

    private fun toMarker(range: c_2, route: p_2): x_2.f_2 =
        x_2.f_2.a(
            range.c(),
            range.d(),
            range.a(),
            range.b(),
            false,
            route.m().r(s_2.a_5.w()) { false }
        )

    @JvmStatic
    fun applyGroupSummary(route: p_2, api: x_2) {
        // The return inside let leaves applyGroupSummary, so children are scanned only when there
        // is no a() entry.
        m_2.a(route.m(), s_2.a_5.a())?.let {
            api.o0(toSummary(it))
            return
        }

        val candidates = ArrayList<p_2>()
        if (m_2.a(route.m(), s_2.a_5.v()) != null) {
            route.s().forEach {
                if (it.m().j(s_2.a_5.w())) candidates.add(it)
            }
        }

        // Three matching children give arguments (1, 3) when within range and (3, 1) otherwise,
        // while none means o0 is never called.
        if (candidates.isNotEmpty()) {
            val withinRange = isWithinRange(candidates)
            val summary = x_2.e_2.a(
                if (withinRange) 1 else candidates.size,
                if (withinRange) candidates.size else 1,
                false,
                0
            )
            api.o0(summary)
        }
    }

    @JvmStatic
    fun applyGroupMarker(route: p_2, api: x_2) {
        // No return here, so when this entry exists p0 may be called a second time below.
        m_2.a(route.m(), s_2.a_5.b())?.let {
            api.p0(toMarker(it, route))
        }

        val parent = route.q() ?: return
        m_2.a(parent.m(), s_2.a_5.v()) ?: return
        m_2.a(parent.m(), s_2.a_5.a())?.let {
            // Because let is inline, this return exits applyGroupMarker, and a negative value in
            // either component stops the second marker.
            if (isNegativeRange(it)) return
        }

        if (!route.m().j(s_2.a_5.w())) return

        val candidates = ArrayList<p_2>()
        var rankIndex = 0
        parent.s().forEach {
            if (it.m().j(s_2.a_5.w())) {
                candidates.add(it)
                // The comparison is strict, so the node never counts itself: sibling values 2, 5
                // and 9 with the node at 5 give rankIndex 1, producing (0, 1, 1, 1) within range
                // and (1, 1, 0, 1) otherwise.
                if (it.p().l0() < route.p().l0()) rankIndex++
            }
        }
        if (candidates.isEmpty()) return

        val withinRange = isWithinRange(candidates)
        val marker = x_2.f_2.a(
            if (withinRange) 0 else rankIndex,
            1,
            if (withinRange) rankIndex else 0,
            1,
            false,
            route.m().r(s_2.a_5.w()) { false }
        )
        if (marker != null) api.p0(marker)
    }
}
