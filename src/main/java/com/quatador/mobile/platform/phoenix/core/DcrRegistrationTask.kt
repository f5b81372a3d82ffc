/*
 * Runs DCR registration or key rotation off the main thread. doInBackground first checks that the
 * raw sw_stmt resource holds a non-empty softwareStatement, then builds ClientRegistration by
 * reflection and calls initDcrRegistrationOrDcrKeyRotation. The Boolean result reaches onDcrResult
 * through onPostExecute, and subclasses may override the checks, the class name or the result
 * hook.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.os.AsyncTask
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException

open class DcrRegistrationTask : AsyncTask<Any?, Void?, Boolean>() {
    override fun doInBackground(vararg params: Any?): Boolean {
        // The first execute argument must be a Context; anything else throws ClassCastException.
        val context: Context = params[0] as Context
        return if (hasSoftwareStatement(context)) {
            invokeDcrRegistration(context)
        } else {
            false
        }
    }

    open fun hasSoftwareStatement(context: Context): Boolean {

        // attempt to find software statement in resource
        if (context.resources.getIdentifier(SOFTWARE_STATEMENT_RESOURCE_NAME, SOFTWARE_STATEMENT_RESOURCE_TYPE, context.packageName) == 0) {
            return false
        }

        // statement present, check that it is not empty
        val softwareStatement: String?
        val inputStream = context.resources.openRawResource(context.resources.getIdentifier(SOFTWARE_STATEMENT_RESOURCE_NAME, SOFTWARE_STATEMENT_RESOURCE_TYPE, context.packageName))
        val rawJsonString = inputStream.bufferedReader().use { it.readText() }
        // optString returns an empty string for a missing key, so this returns false. Malformed
        // JSON throws JSONException out of doInBackground.
        softwareStatement = JSONObject(rawJsonString).optString("softwareStatement")
        return softwareStatement.isNullOrEmpty() == false
    }


    /**
     * Name of the class that is loaded by reflection to run the registration.
     */
    open fun getClientRegistrationClassName(): String {
        return "com.quatador.mobile.platform.phoenix.core.ClientRegistration"
    }

    /**
     * Creates the registration class by reflection and runs initDcrRegistrationOrDcrKeyRotation.
     */
    open fun invokeDcrRegistration(context: Context): Boolean {
        try {
            val clazz: Class<*> = Class.forName(getClientRegistrationClassName())
            // Needs a public constructor taking only a Context, which @JvmOverloads on
            // ClientRegistration provides.
            val instance = clazz.getConstructor(Context::class.java).newInstance(context)
            val method = clazz.getMethod("initDcrRegistrationOrDcrKeyRotation")
            return method.invoke(instance) as Boolean
        } catch (e: Exception) {
            if (e is ClassNotFoundException) {
                Telemetry.getInstance().logMessage(PHOENIX_DCR_FAILURE_REFLECTION, PhoenixException.ReadMeSection.DCR_SECTION.toString())
            } else {
                var errMessage: String? = e.message
                // The invoked method's exceptions arrive wrapped in InvocationTargetException,
                // whose own message is often empty, so the wrapped exception's message is logged
                // instead.
                if ((null == errMessage || errMessage.length == 0) && e is InvocationTargetException) {
                    errMessage = e.targetException?.message
                }
                Telemetry.getInstance().logMessage(PHOENIX_DCR_FAILURE_REFLECTION, errMessage)
            }
        }
        return false
    }

    public override fun onPostExecute(result: Boolean) {
        onDcrResult(result)
    }

    protected open fun onDcrResult(success: Boolean) {

    }

    companion object {
        private const val SOFTWARE_STATEMENT_RESOURCE_NAME = "sw_stmt"
        private const val SOFTWARE_STATEMENT_RESOURCE_TYPE = "raw"
        private const val PHOENIX_DCR_FAILURE_REFLECTION = "phnx_dcr_failure_reflection"
    }
}
