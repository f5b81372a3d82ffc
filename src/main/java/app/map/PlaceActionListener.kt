/*
 * Four argument-free notifications about a place; implementers receive no place data.
 */
package app.map

interface PlaceActionListener {
    fun onPlaceChanged()

    fun onPlaceCleared()

    fun onPlaceSwapped()

    fun onPlaceRequested()
}
