// Stand-in for the vivo push SDK, which no registry serves: the members this app uses.
package com.vivo.push.listener

interface IPushQueryActionListener {
    fun onSuccess(regId: String?)

    fun onFail(errorCode: Int?)
}
