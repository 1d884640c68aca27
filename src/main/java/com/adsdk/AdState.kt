package com.adsdk

/** Ad lifecycle states */
enum class AdState {
    IDLE,
    CREATED,
    LOADING,
    LOADED,
    SHOWING,
    CLOSED,
    DESTROYED
}
