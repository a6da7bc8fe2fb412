package com.versatiletechno.talrarex.common

class Constant {

    /**
     * The device type that customer_login and otp_verify send with every sign-in.
     */
    fun getDevicesType(): String {
        return "android"
    }
}
