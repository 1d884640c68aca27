/*
 * Gives Gson the generic List of AdEvent type for reading the disk queue.
 */
package com.adsdk.core

import com.google.gson.reflect.TypeToken

internal class PersistedEventsTypeToken : TypeToken<List<EventReporter.AdEvent>>()
