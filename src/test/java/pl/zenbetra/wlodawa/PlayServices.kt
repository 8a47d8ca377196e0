package pl.zenbetra.wlodawa

import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/** The tests' stand-in for Play services' fused location: its last known fix is lastFix. */
@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationClient {
    @Implementation
    fun getLastLocation(): Task<android.location.Location> = Tasks.forResult(lastFix)

    companion object {
        var lastFix: android.location.Location? = null
    }
}

/** The tests' stand-in for Play services' location-settings check: settings are on when settingsOn. */
@Implements(SettingsClient::class)
class ShadowSettingsClient {
    @Implementation
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        if (settingsOn) Tasks.forResult(LocationSettingsResponse()) else TaskCompletionSource<LocationSettingsResponse>().task

    companion object {
        var settingsOn = true
    }
}

/**
 * The tests' stand-in for Play services' map renderer: fakes of the library's delegate interfaces
 * that record every call; answer() may answer one, else a value object comes back wrapped.
 */
class FakeRenderer {
    val calls = mutableListOf<Pair<Method, Array<Any?>>>()

    init {
        for (factory in listOf(BitmapDescriptorFactory::class.java, CameraUpdateFactory::class.java)) {
            val install = factory.methods.first { it.name == "zza" && it.parameterTypes.single().isInterface }
            install.invoke(null, fake(install.parameterTypes[0]))
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> fake(type: Class<T>, answer: (Method, Array<Any?>) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, arguments ->
            val args = arguments ?: arrayOf()
            when {
                method.name == "equals" -> proxy === args[0]
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "toString" -> type.name
                else -> {
                    calls += method to args
                    answer(method, args) ?: when {
                        method.returnType == IObjectWrapper::class.java -> ObjectWrapper.wrap(listOf(method.name, *args))
                        method.returnType == java.lang.Boolean.TYPE -> false
                        method.returnType.isInterface -> fake(method.returnType)
                        else -> null
                    }
                }
            }
        } as T

    /** The arguments of the last call of that name, unwrapped where wrapped. */
    fun last(name: String): List<Any?> = calls.last { it.first.name == name }.second.map {
        if (it is IObjectWrapper) ObjectWrapper.unwrap<Any>(it) else it
    }

    /** Calls the listener that the app last handed to the method of that name, as the renderer would. */
    fun fire(name: String, vararg args: Any?) {
        val (method, registered) = calls.last { it.first.name == name && it.second[0] != null }
        method.parameterTypes[0].methods.first { it.name != "asBinder" }.invoke(registered[0], *args)
    }
}
