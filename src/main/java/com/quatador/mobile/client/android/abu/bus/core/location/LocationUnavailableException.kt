package com.quatador.mobile.client.android.abu.bus.core.location

/**
 * No location can be had: permission missing or no provider gave a fix.
 */
class LocationUnavailableException : Exception("Location is unavailable")
