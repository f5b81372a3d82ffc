/*
 * Builds resized copies of node arrays whose slots hold keys and values side by side, without
 * writing to the receiver. Each private implementation allocates the new length and copies the
 * unchanged ranges around the edit. fragmentIndex takes the five hash bits starting at pos, giving
 * a value from 0 to 31.
 */
package app.collections

import java.util.Arrays

/**
 * Copies into an array one slot longer: the item at [startIndex] is dropped, the items from
 * [pairCount] up to [startIndex] move two places right and the pair is written at [pairCount].
 */
internal fun <K, V> Array<Any?>.insertPairAt(
    startIndex: Int,
    pairCount: Int,
    i: K,
    v: V,
): Array<Any?> = insertPairAtInternal(startIndex, pairCount, i, v)

/**
 * Returns a copy two slots longer with i at index and v at index + 1; the slots from index onward
 * move right by two.
 */
internal fun <K, V> Array<Any?>.insertPair(
    index: Int,
    i: K,
    v: V,
): Array<Any?> = insertPairInternal(index, i, v)

/** Removes pair at index in array */
internal fun Array<Any?>.removePairAt(index: Int): Array<Any?> = removePairInternal(index)

/** Removes single at index in array */
internal fun Array<Any?>.removeSingleAt(index: Int): Array<Any?> = removeSingleInternal(index)

internal fun Array<Any?>.replaceWithNode(
    nodeIndex: Int,
    lastOccupiedIndex: Int,
    node: Node<*, *>,
): Array<Any?> = replaceWithNodeInternal(nodeIndex, lastOccupiedIndex, node)

/**
 * Given a hashcode, find fragment
 */
internal fun fragmentIndex(keyHashCode: Int, pos: Int) = (keyHashCode shr pos) and 31

private fun <K, V> Array<Any?>.insertPairInternal(
    index: Int,
    i: K,
    v: V,
): Array<Any?> {
    val extendedArray = arrayOfNulls<Any?>(size + 2)
    copyInto(extendedArray, 0, 0, index)
    // Example: size 4 and index 2 give size 6, with old slots 0–1 kept, old 2–3 moved to 4–5, and
    // the pair at 2–3.
    copyInto(extendedArray, index + 2, index, size)
    extendedArray[index] = i
    extendedArray[index + 1] = v
    return extendedArray
}

private fun Array<Any?>.removePairInternal(index: Int): Array<Any?> {
    // Drops slots index and index + 1 by joining the parts before and after them.
    val extendedArray = arrayOfNulls<Any>(size - 2)
    copyInto(extendedArray, 0, 0, index)
    copyInto(extendedArray, index, index + 2, size)
    return extendedArray
}

private fun Array<Any?>.removeSingleInternal(index: Int): Array<Any?> {
    val extendedArray = arrayOfNulls<Any>(size - 1)
    copyInto(extendedArray, 0, 0, index)
    copyInto(extendedArray, index, index + 1, size)
    return extendedArray
}

private fun Array<Any?>.replaceWithNodeInternal(
    nodeIndex: Int,
    lastOccupiedIndex: Int,
    node: Node<*, *>,
): Array<Any?> {
    // The result is one slot shorter because a two-slot pair leaves and one node arrives. Example:
    // size 6, nodeIndex 0 and lastOccupiedIndex 4 copy slots 2–3 to 0–1, put node at 2 and move
    // slots 4–5 to 3–4.
    val extendedArray = arrayOfNulls<Any?>(size - 1)
    copyInto(
        destination = extendedArray,
        destinationOffset = 0,
        startIndex = 0,
        endIndex = nodeIndex,
    )
    copyInto(
        destination = extendedArray,
        destinationOffset = nodeIndex,
        startIndex = nodeIndex + 2,
        endIndex = lastOccupiedIndex,
    )
    extendedArray[lastOccupiedIndex - 2] = node
    copyInto(
        destination = extendedArray,
        destinationOffset = lastOccupiedIndex - 1,
        startIndex = lastOccupiedIndex,
        endIndex = size,
    )
    return extendedArray
}

private fun <K, V> Array<Any?>.insertPairAtInternal(
    startIndex: Int,
    pairCount: Int,
    i: K,
    v: V,
): Array<Any?> {
    val result = Arrays.copyOf(this, size + 1)
    // Must run before the next copy, which overwrites slot startIndex + 1 that this one reads.
    // Example: [a,b,X,Y,Z] with pairCount 2 and startIndex 3 ends as [a,b,i,v,X,Z].
    result.copyInto(result, startIndex + 2, startIndex + 1, size)
    result.copyInto(
        destination = result,
        destinationOffset = pairCount + 2,
        startIndex = pairCount,
        endIndex = startIndex,
    )
    result[pairCount] = i
    result[pairCount + 1] = v
    return result
}
