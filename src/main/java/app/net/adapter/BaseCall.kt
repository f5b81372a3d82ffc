/*
 * Turns a Retrofit Call<T> into a Call<Result<T>> that always delivers a successful Response
 * carrying either a value or a failure. Both execute and enqueue pass the delegate's response
 * through executeSafely. Transport exceptions are reported with a null code, and HTTP failures
 * with the status code. Subclasses supply the response handling and where errors go.
 */
package app.net.adapter

import okhttp3.Request
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

abstract class BaseCall<T>(
	realCall: Call<T>
) : Call<Result<T>> {

	protected val delegate = realCall

	override fun execute(): Response<Result<T>> {
		// Exceptions from delegate.execute become a failed Result here, so callers of execute
		// never receive a thrown exception.
		val result: Result<T> = try {
			val response = delegate.execute()
			executeSafely(response)
		}
		catch (exception: Exception) {
			reportError(request(), null, exception)
			Result.failure(exception)
		}
		return Response.success(result)
	}

	/**
	 * Callers only ever get onResponse: a network failure is wrapped as a failed Result rather
	 * than forwarded to onFailure.
	 */
	override fun enqueue(callback: Callback<Result<T>>) {
		delegate.enqueue(object : Callback<T> {
			override fun onFailure(call: Call<T>, t: Throwable) {
				reportError(request(), null, t)
				val result = Result.failure<T>(t)
				val response = Response.success(result)
				callback.onResponse(this@BaseCall, response)
			}

			override fun onResponse(call: Call<T>, response: Response<T>) {
				val result = executeSafely(response)
				val wrap = Response.success(result)
				callback.onResponse(this@BaseCall, wrap)
			}
		})
	}

	private fun <U> executeSafely(response: Response<U>): Result<U> {
		// Successful status codes go to handleError and the others to handleSuccess.
		val result = if (response.isSuccessful) {
			handleError(response)
		} else {
			// An exception thrown while handling the response becomes an HttpException failure
			// carrying that response.
			try {
				handleSuccess(response)
			} catch (exception: Exception) {
				Result.failure(HttpException(response))
			}
		}
		// Any failure, whichever branch produced it, is reported once with the status code before
		// it is returned.
		result.exceptionOrNull()?.let { reportError(request(), response.code(), it) }
		return result
	}

	abstract fun <U> handleSuccess(response: Response<U>): Result<U>

	abstract fun <U> handleError(response: Response<U>): Result<U>

	override fun cancel() = delegate.cancel()

	override fun isCanceled(): Boolean {
		return delegate.isCanceled
	}

	override fun isExecuted(): Boolean = delegate.isExecuted

	override fun timeout(): okio.Timeout = delegate.timeout()

	override fun request(): Request {
		return delegate.request()
	}

	abstract fun reportError(request: Request, code: Int?, throwable: Throwable)
}
