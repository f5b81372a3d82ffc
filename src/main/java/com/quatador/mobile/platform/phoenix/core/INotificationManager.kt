package com.quatador.mobile.platform.phoenix.core

interface INotificationManager {
    fun subscribe(account: Account2)
}
