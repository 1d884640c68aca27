/*
 * Orders bid candidates from highest to lowest bidPrice by swapping the compared arguments.
 */
package com.adsdk.core

import com.adsdk.model.BidCandidate

internal class BidPriceDescendingComparator : Comparator<BidCandidate> {
    override fun compare(a: BidCandidate, b: BidCandidate): Int {
        return compareValues(b.bidPrice, a.bidPrice)
    }
}
