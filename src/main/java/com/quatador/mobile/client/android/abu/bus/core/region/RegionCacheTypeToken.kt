/*
 * A Gson TypeToken subclass that captures Region as the target deserialization type.
 */
package com.quatador.mobile.client.android.abu.bus.core.region

import com.google.gson.reflect.TypeToken
import com.quatador.mobile.client.android.abu.bus.model.Region

class RegionCacheTypeToken : TypeToken<Region>()
