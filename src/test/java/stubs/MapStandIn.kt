package stubs

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.VisibleRegion
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Stand-in for the map renderer of Google Play services, which a JVM has not: a GoogleMap whose
 * delegate draws nothing and records each call (also those on the markers and shapes it returns),
 * its camera fixed at [camera] and [zoom].
 */
class MapStandIn(camera: LatLng, zoom: Float) {
    val calls = mutableListOf<Pair<Method, Array<Any?>>>()
    private val position = CameraPosition(camera, zoom, 0f, 0f)
    private val bounds = LatLngBounds(LatLng(camera.latitude - 0.005, camera.longitude - 0.005), LatLng(camera.latitude + 0.005, camera.longitude + 0.005))
    val map = GoogleMap(proxy(IGoogleMapDelegate::class.java, calls) as IGoogleMapDelegate)

    init {
        for (factory in listOf(BitmapDescriptorFactory::class.java, CameraUpdateFactory::class.java)) {
            val field = factory.declaredFields.single { it.type.isInterface }
            field.isAccessible = true
            field.set(null, proxy(field.type, null))
        }
    }

    fun count(name: String) = calls.count { it.first.name == name }

    /** How many markers were removed: the calls of the delegate method that Marker.remove makes. */
    fun removedMarkers(): Int {
        val probe = mutableListOf<Pair<Method, Array<Any?>>>()
        val constructor = Marker::class.java.constructors.single()
        (constructor.newInstance(proxy(constructor.parameterTypes[0], probe)) as Marker).remove()
        return calls.count { it.first == probe.single().first }
    }

    /** Calls the listener the screen last set through [setter], as the map does when that event comes. */
    fun fire(setter: String) {
        val (method, args) = calls.last { it.first.name == setter }
        method.parameterTypes[0].declaredMethods.single().invoke(args[0])
    }

    private fun proxy(type: Class<*>, record: MutableList<Pair<Method, Array<Any?>>>?): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
            record?.add(m to (args ?: emptyArray()))
            val r = m.returnType
            when {
                m.name == "equals" -> self === args?.get(0)
                m.name == "hashCode" -> System.identityHashCode(self)
                m.name == "asBinder" || r == Void.TYPE -> null
                r == CameraPosition::class.java -> position
                r == VisibleRegion::class.java -> VisibleRegion(bounds.southwest, LatLng(bounds.southwest.latitude, bounds.northeast.longitude), LatLng(bounds.northeast.latitude, bounds.southwest.longitude), bounds.northeast, bounds)
                r.isPrimitive -> java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0)
                r.isInterface -> proxy(r, record)
                else -> null
            }
        }
}
