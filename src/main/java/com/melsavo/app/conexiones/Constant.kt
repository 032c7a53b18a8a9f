/*
 * Holds string keys for the AES nonce, auth tag, cipher text and credentials, along with a
 * PENDING, RUNNING, FINISHED status enum.
 */
package com.melsavo.app.conexiones

class Constant {

    companion object {

        const val ARG_AES_NONCE = "arg_aes_nonce"

        const val ARG_AES_AUTH_TAG = "arg_aes_auth_tag"

        const val ARG_CREDENTIAL = "arg_credentials"

        const val AES_NONCE = "NONCE"

        const val AES_AUTH_TAG = "AUTH_TAG"

        const val AES_CIPHER_TEXT = "CIPHER_TEXT"
    }

    enum class Status {
        PENDING, RUNNING, FINISHED
    }
}
