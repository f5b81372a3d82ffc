/*
 * MainActivity subclass with no code of its own, marked InheritedMarker.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import annotations.InheritedMarker

@InheritedMarker
class SplashActivity : MainActivity()
