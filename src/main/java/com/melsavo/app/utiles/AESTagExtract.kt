package com.melsavo.app.utiles

const val AUTH_TAG_LENGTH = 32

fun extractTag(cipherText: String): Map<String, String> {
    val map = HashMap<String, String>()
    // The auth tag is always the last AUTH_TAG_LENGTH characters
    val cipherTextWithoutTag = cipherText.dropLast(AUTH_TAG_LENGTH)
    // Inputs shorter than AUTH_TAG_LENGTH give an empty cipher text and the whole input as the
    // tag, with no error.
    val authTag = cipherText.takeLast(AUTH_TAG_LENGTH)
    map.put("CIPHER_TEXT", cipherTextWithoutTag)
    map.put("AUTH_TAG", authTag)
    return map
}
