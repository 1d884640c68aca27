package com.adsdk.ads

/**
 * Banner size in dp; the banner fills its container's width and takes [height].
 */
data class BannerSize(val width: Int, val height: Int)
