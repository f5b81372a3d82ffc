/*
 * Picks the fonts that best match a requested weight and style, returning every font of the chosen
 * weight in input order. Exact weight-and-style matches are returned first. Otherwise the list is
 * narrowed to fonts of the requested style, or kept whole if none have it. A single weight is then
 * chosen by one of three rules, depending on whether the request lies below EventDispatcher.min,
 * above EventDispatcher.max or between them. An empty input yields an empty list.
 */
package font.match

class FontMatcher {
    fun matchFonts(
        availableFonts: List<ActionItem>,
        requestedWeight: EventDispatcher,
        requestedStyle: FontStyle,
    ): List<ActionItem> {
        val weightStyleMatch = ArrayList<ActionItem>(availableFonts.size)
        var i = 0
        var size = availableFonts.size
        while (i < size) {
            val actionItem = availableFonts[i]
            i++

            val font = actionItem
            if (font.weight == requestedWeight && font.style == requestedStyle) {
                weightStyleMatch.add(actionItem)
            }
        }

        // An exact match on both weight and style wins over every weight search below.
        if (weightStyleMatch.isNotEmpty()) return weightStyleMatch

        val styleMatch = ArrayList<ActionItem>(availableFonts.size)
        i = 0
        size = availableFonts.size
        while (i < size) {
            val actionItem = availableFonts[i]
            i++

            val font = actionItem
            if (font.style == requestedStyle) {
                styleMatch.add(actionItem)
            }
        }

        // When no font has the requested style, style is dropped rather than returning nothing.
        val inputFonts = if (styleMatch.isNotEmpty()) styleMatch else availableFonts

        // Below min, the closest lighter weight wins, and the closest heavier one is used only
        // when no font is lighter. For example, with one candidate just under the request and one
        // well over it, the one just under is chosen.
        if (requestedWeight < EventDispatcher.min) {
            var weight: EventDispatcher? = null
            var minWeight: EventDispatcher? = null

            var i = 0
            var size = inputFonts.size
            while (i < size) {
                val font = inputFonts[i]
                i++

                val fontWeight = font.weight
                // One pass tracks the largest weight under the request and the smallest weight
                // over it. An exact weight stops the scan with both set to that weight.
                if (fontWeight < requestedWeight) {
                    if (weight == null || fontWeight > weight) weight = fontWeight
                } else if (fontWeight > requestedWeight) {
                    if (minWeight == null || fontWeight < minWeight) minWeight = fontWeight
                } else {
                    weight = fontWeight
                    minWeight = weight
                    break
                }
            }

            // This is null only when inputFonts is empty, because every font sets at least one of
            // the two trackers.
            val closestWeight: EventDispatcher? = weight ?: minWeight

            // All fonts sharing the chosen weight are kept, not just the first.
            val filteredFonts = ArrayList<ActionItem>(inputFonts.size)
            i = 0
            size = inputFonts.size
            while (i < size) {
                val font = inputFonts[i]
                i++

                if (font.weight == closestWeight) {
                    filteredFonts.add(font)
                }
            }

            return filteredFonts

        } else if (requestedWeight > EventDispatcher.max) {
            var weight: EventDispatcher? = null
            var maxWeight: EventDispatcher? = null

            var i = 0
            var size = inputFonts.size
            while (i < size) {
                val font = inputFonts[i]
                i++

                val fontWeight = font.weight
                if (fontWeight < requestedWeight) {
                    if (weight == null || fontWeight > weight) weight = fontWeight
                } else if (fontWeight > requestedWeight) {
                    if (maxWeight == null || fontWeight < maxWeight) maxWeight = fontWeight
                } else {
                    weight = fontWeight
                    maxWeight = weight
                    break
                }
            }

            // Heavier is preferred here, the reverse of the below-min branch.
            val closestWeight: EventDispatcher? = maxWeight ?: weight

            val filteredFonts = ArrayList<ActionItem>(inputFonts.size)
            i = 0
            size = inputFonts.size
            while (i < size) {
                val font = inputFonts[i]
                i++

                if (font.weight == closestWeight) {
                    filteredFonts.add(font)
                }
            }

            return filteredFonts

        } else {
            // Closest weight not above the upper bound, heavier ones preferred
            var smallerWeight: EventDispatcher? = null
            var biggerWeight: EventDispatcher? = null
            var i = 0
            var size = inputFonts.size
            // This scan skips fonts heavier than EventDispatcher.max. Among the rest, the closest
            // weight at or above the request beats the closest one below.
            var fontWeight = EventDispatcher.max
            while (i < size) {
                val font = inputFonts[i]
                i++

                val currentWeight = font.weight
                if (fontWeight == null || currentWeight <= fontWeight) {
                    if (currentWeight < requestedWeight) {
                        if (smallerWeight == null || currentWeight > smallerWeight) smallerWeight =
                            currentWeight
                    } else if (currentWeight > requestedWeight) {
                        if (biggerWeight == null || currentWeight < biggerWeight) biggerWeight =
                            currentWeight
                    } else {
                        smallerWeight = currentWeight
                        biggerWeight = smallerWeight
                        break
                    }
                }
            }
            // Holds the closest weight at or above the request when there is one, else the closest
            // below. It is null when every font was heavier than the cap, which leaves fontList
            // empty.
            var lighterWeight = biggerWeight ?: smallerWeight

            val fontList = ArrayList<ActionItem>(inputFonts.size)
            for (actionItem in inputFonts) {
                if (actionItem.weight == lighterWeight) {
                    fontList.add(actionItem)
                }
            }
            // This second pass handles fonts that are all above the cap. It skips fonts lighter
            // than EventDispatcher.max and again prefers the closest weight at or above the
            // request, then the closest below.
            if (fontList.isEmpty()) {
                // Find the closest heavier weight. If not available, take the closest lighter weight:
                val usedWeight = EventDispatcher.max
                smallerWeight = null
                biggerWeight = null
                i = 0
                size = inputFonts.size
                while (i < size) {
                    val font = inputFonts[i]
                    i++

                    if (usedWeight != null && font.weight < usedWeight) {
                        continue
                    }
                    val currentWeight2 = font.weight
                    if (currentWeight2 < requestedWeight) {
                        if (smallerWeight == null || currentWeight2 > smallerWeight)
                            smallerWeight = currentWeight2
                    } else if (currentWeight2 > requestedWeight) {
                        if (biggerWeight == null || currentWeight2 < biggerWeight)
                            biggerWeight = currentWeight2
                    } else {
                        smallerWeight = currentWeight2
                        biggerWeight = smallerWeight
                        break
                    }
                }
                lighterWeight = biggerWeight ?: smallerWeight

                val inputList = ArrayList<ActionItem>(inputFonts.size)
                for (actionItem2 in inputFonts) {
                    if (actionItem2.weight == lighterWeight) {
                        inputList.add(actionItem2)
                    }
                }
                return inputList
            }
            // Reached when the capped scan found a weight.
            return fontList
        }
    }
}
