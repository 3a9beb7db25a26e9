// Stand-in for the vivo push SDK, which no registry serves: the members this app uses.
package com.vivo.push

class PushConfig private constructor() {
    class Builder {
        /**
         * The consent is dropped; the built config holds nothing.
         */
        fun agreePrivacyStatement(agree: Boolean) = this

        fun build() = PushConfig()
    }
}
