package privacy

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import resources.R

class PrivacySettings {
    companion object {
        /**
         * Localized string for manage privacy.
         *
         * @param context       Your context.
         * @return Localized string for manage privacy
         */
        fun getManagePrivacyString(context: Context): String {
            return context.getString(R.string.manage_privacy)
        }
    }

    /**
     * Collects optional values and passes them to the privacy settings dialog as arguments.
     */
    class Builder {
        private var account: Account? = null
        private var loginHint: String? = null
        private var brand: String? = null

        /**
         * Provide the login hint to the Privacy UI controller.
         *
         * @param loginHint The login hint to be passed into the controller.
         * @return This Builder object for chaining calls.
         */
        fun setLoginHint(loginHint: String?): Builder {
            this.loginHint = loginHint
            return this
        }

        /**
         * Provide brand to the Privacy UI controller.
         *
         * @param brand The brand to be passed into the controller.
         * @return This Builder object for chaining calls.
         */
        fun setBrand(brand: String?): Builder {
            this.brand = brand
            return this
        }

        /**
         * Provide the signed-in account to the Privacy UI controller.
         *
         * @param account the account to be passed into the controller
         * @return This Builder object for chaining calls.
         */
        fun setAccount(account: Account?): Builder {
            this.account = account
            return this
        }

        /**
         * Build and show privacy setting.
         *
         * @param activity The activity in which the privacy setting dialog fragment will show.
         */
        fun show(activity: FragmentActivity) {
            // The tag "PrivacySettingsView" identifies the dialog in the activity's fragment
            // manager.
            PrivacySettingsFragment.newInstance(buildArguments())
                .show(activity.supportFragmentManager, "PrivacySettingsView")
        }

        private fun buildArguments(): Bundle {
            val arguments = Bundle()

            // Null or empty values are left out of the bundle entirely.
            if (!loginHint.isNullOrEmpty()) {
                arguments.putString("com.quatador.mobile.privacy.loginHint", loginHint)
            }

            if (!brand.isNullOrEmpty()) {
                arguments.putString("com.quatador.mobile.privacy.brand", brand)
            }

            val account = account
            if (account != null) {
                // A blank guid is treated as absent.
                if (!account.guid.isNullOrBlank()) {
                    arguments.putString("com.quatador.mobile.privacy.guid", account.guid)
                }

                // Written after the builder's own brand, so a non-empty account brand replaces it.
                if (!account.brand.isNullOrEmpty()) {
                    arguments.putString("com.quatador.mobile.privacy.brand", account.brand)
                }

                // Added whenever an account is set, regardless of the other fields.
                arguments.putBundleMap("com.quatador.mobile.privacy.authenticationHeader", account.authenticationHeaders)
            }

            return arguments
        }
    }

}
