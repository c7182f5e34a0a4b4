// Stand-in for the FastBle library (not served by any registry): the error handed to failure callbacks.
package com.clj.fastble.exception

/**
 * code is a GATT status where one is known, otherwise one of the codes below.
 */
class BleException(val code: Int, val description: String) : Exception(description) {
    companion object {
        const val ERROR_CODE_NOT_CONNECTED = 100
        const val ERROR_CODE_NOT_FOUND = 101
        const val ERROR_CODE_REFUSED = 102
        const val ERROR_CODE_OTHER = 103
    }

    override fun toString(): String = "BleException{code=$code, description=$description}"
}
