package app.network.retrofit

import app.bus.api.AppConfig
import app.bus.api.RegionApi
import app.net.adapter.SafeCallAdapterFactory
import app.network.HttpClientProvider
import bh.F_2
import bh.G_2
import ch.a_2
import com.quatador.mobile.client.android.abu.bus.model.Region

object RegionRetrofit {

    private val regionService by lazy { buildService() }


    private fun buildService(): RegionApi {
        val retrofit = G_2.b_2()
                .b(a_2.f())
                .a(SafeCallAdapterFactory.Factory())
                .g(HttpClientProvider.trackedClient)
                .c(AppConfig.regionBaseUrl)
                .e()


        return retrofit.b(RegionApi::class.java)
    }

    /**
     * Maps a null response and any thrown exception to the same failure message, so callers cannot
     * tell them apart.
     */
    suspend fun checkRegionAllowed(): Result<F_2<Region>>{
        return try{
            regionService.checkRegionAllowed()?.let{
                Result.success(it)
            } ?: Result.failure(Exception("fail to fetch region"))
        }catch (e: Exception){
            // The caught exception is not kept as the cause.
            return Result.failure(Exception("fail to fetch region"))
        }
    }

}
