/*
 * Lets Retrofit interfaces declare Call<Result<X>> and get Result values in place of thrown
 * errors. Factory spots those return types, tells Retrofit to convert bodies as X, and builds the
 * adapter, whose adapt wraps each call in AdapterCall. An optional ResponseHandler can supply a
 * Result first and an optional ErrorCallback hears every failure. When the handler returns null or
 * is missing, a 2xx response becomes its body (null if empty) and any other status becomes an
 * HttpException failure.
 */
package app.net.adapter

import okhttp3.Request
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class SafeCallAdapterFactory(
	private val type: Type,
	private val errorCallback: ErrorCallback? = null,
	private val handler: ResponseHandler? = null
) : CallAdapter<Type, Call<Result<Type>>> {

	interface ResponseHandler {
		fun <T> handleSuccessResponse(response: Response<T>): Result<T>?
		fun <T> handleErrorResponse(response: Response<T>): Result<T>?
	}

	fun interface ErrorCallback {
		fun onError(request: Request, code: Int?, e: Throwable)
	}

	/**
	 * This is the inner type X, the type Retrofit's converter decodes the body into.
	 */
	override fun responseType(): Type = type

	override fun adapt(call: Call<Type>): Call<Result<Type>> {
		return AdapterCall(call, errorCallback, handler)
	}

	class AdapterCall<T>(
		realCall: Call<T>,
		private val errorCallback: ErrorCallback? = null,
		private val handler: ResponseHandler? = null,
	) : BaseCall<T>(realCall) {

		private fun <U> suspendFailure(response: Response<U>): Result<U> {
			return Result.failure(HttpException(response))
		}

		@Suppress("UNCHECKED_CAST")
		private fun <U> suspendBody(response: Response<U>): Result<U> {
			val body = response.body()
			// A missing body still counts as success and carries null, even when U is declared
			// non-null.
			return if (body != null) Result.success(body) else Result.success(null as U)
		}

		override fun <U> handleSuccess(response: Response<U>): Result<U> {
			return if (handler != null) {
				handler.handleErrorResponse(response) ?: suspendFailure(response)
			}
			else suspendFailure(response)
		}

		override fun <U> handleError(response: Response<U>): Result<U> {
			return if (handler != null) {
				// A non-null handler result wins, and null falls back to the plain body.
				handler.handleSuccessResponse(response) ?: suspendBody(response)
			}
			else suspendBody(response)
		}

		override fun reportError(request: Request, code: Int?, exception: Throwable) {
			errorCallback?.onError(request, code, exception)
		}

		/**
		 * The clone wraps a fresh copy of the delegate and keeps the same callback and handler,
		 * because a Call may run only once.
		 */
		override fun clone(): Call<Result<T>> {
			return AdapterCall(delegate.clone(), errorCallback, handler)
		}
	}

	class Factory(
		private val errorCallback: ErrorCallback? = null,
		private val handler: ResponseHandler? = null
	) : CallAdapter.Factory() {

		override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): SafeCallAdapterFactory? {
			// Returning null lets Retrofit try its other adapter factories for return types that
			// do not match.
			return if (getRawType(returnType) != Call::class.java) null
			else {
				// For Call<Result<User>>, responseType is Result<User>, and responseSubType below
				// becomes User.
				val responseType = (returnType as ParameterizedType).let { getParameterUpperBound(0, it) }
				if (getRawType(responseType) != Result::class.java) null
				else {
					val responseSubType = (responseType as ParameterizedType).let { getParameterUpperBound(0, it) }
					SafeCallAdapterFactory(responseSubType, errorCallback, handler)
				}
			}
		}
	}
}
