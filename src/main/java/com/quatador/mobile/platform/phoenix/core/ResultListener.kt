package com.quatador.mobile.platform.phoenix.core

/**
 * Callback that receives user information.
 */
interface ResultListener {
   /**
    * Called with the user information.
    *
    * @param userInfo - relevant user information
    */
    fun onResult(userInfo: CurrentAccountUpdatedUserInfo)
}
