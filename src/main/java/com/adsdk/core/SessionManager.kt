/*
 * Tracks one in-memory session: a random UUID id, its start time and the time of the last
 * foreground or background switch. The id is created lazily on first read, and newSession always
 * replaces it.
 */
package com.adsdk.core

import java.util.UUID

internal object SessionManager {
    private var sessionId: String = ""
    private var sessionStartTime: Long = 0
    private var lastActiveTime: Long = 0
    private var isForeground: Boolean = true
    
    /**
     * Resets every field together, so lastActiveTime equals the new start time and the session
     * begins in the foreground.
     */
    fun initSession() {
        sessionId = UUID.randomUUID().toString()
        sessionStartTime = System.currentTimeMillis()
        lastActiveTime = sessionStartTime
        isForeground = true
    }
    
    fun getSessionId(): String {
        if (sessionId.isEmpty()) {
            initSession()
        }
        return sessionId
    }
    
    fun getSessionStartTime(): Long = sessionStartTime
    
    fun getLastActiveTime(): Long = lastActiveTime
    
    fun isForeground(): Boolean = isForeground
    
    fun onForeground() {
        isForeground = true
        lastActiveTime = System.currentTimeMillis()
    }
    
    fun onBackground() {
        isForeground = false
        lastActiveTime = System.currentTimeMillis()
    }
    
    fun newSession(): String {
        initSession()
        return sessionId
    }
    
    /**
     * Behaves the same as getSessionId.
     */
    fun getOrCreateSessionId(): String {
        if (sessionId.isEmpty()) {
            initSession()
        }
        return sessionId
    }
}
