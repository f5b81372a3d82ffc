/*
 * Holds a lazily built RegionApi service and turns its region-check call into a Result. A null
 * response and a thrown exception both become the same failure, so callers cannot tell them apart.
 */
package app.network.retrofit

import app.bus.api.AppConfig
import app.bus.api.RegionApi
import app.net.adapter.SafeCallAdapterFactory
import app.network.HttpClientProvider
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.quatador.mobile.client.android.abu.bus.model.Region

object RegionRetrofit {

    /**
     * Built on the first checkRegionAllowed call, using the tracked client and the region base
     * URL.
     */
    private val regionService by lazy { buildService() }


    private fun buildService(): RegionApi {
        val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(SafeCallAdapterFactory.Factory())
                .client(HttpClientProvider.trackedClient)
                .baseUrl(AppConfig.regionBaseUrl)
                .build()


        return retrofit.create(RegionApi::class.java)
    }

    suspend fun checkRegionAllowed(): Result<Response<Region>>{
        return try{
            // A non-null response is wrapped as success without checking its HTTP status, so
            // callers must inspect the Response themselves.
            regionService.checkRegionBlock()?.let{
                Result.success(it)
            } ?: Result.failure(Exception("fail to fetch region"))
        }catch (e: Exception){
            // The original exception is dropped, so the failure carries only the fixed message.
            return Result.failure(Exception("fail to fetch region"))
        }
    }

}
