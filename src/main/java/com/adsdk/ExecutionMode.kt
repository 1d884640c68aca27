package com.adsdk

/** Ad execution modes */
enum class ExecutionMode {
    SERVER_RENDERED,
    CLIENT_SDK,
    OFFER_LINK
}
