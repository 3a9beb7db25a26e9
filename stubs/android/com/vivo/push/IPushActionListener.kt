// Stand-in for the vivo push SDK, which no registry serves: the members this app uses.
package com.vivo.push

fun interface IPushActionListener {
    /** 0 when the action succeeded. */
    fun onStateChanged(state: Int)
}
