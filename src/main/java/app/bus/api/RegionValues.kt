/*
 * Maps each Region2 value to one of three region-specific strings, such as data keys, queue codes
 * or file-provider authorities. Each nested object fixes its three strings once. UniformValues
 * repeats a single string for every region.
 */
package app.bus.api

import app.settings.Region2

sealed class RegionValues(
    private val taichungValue: String,
    private val taipeiValue: String,
    private val taiwanValue: String
) {
    /**
     * require throws IllegalArgumentException when an object is first initialized with an empty
     * string, so an empty value can never be returned.
     */
    init {
        require(taichungValue.isNotEmpty())
        require(taipeiValue.isNotEmpty())
        require(taiwanValue.isNotEmpty())
    }

    object BikeValues : RegionValues("bike_tcc", "bike_tpe", "bike_twn")

    object DatValues : RegionValues("dat_tcc", "dat_tpe", "dat_twn")

    object DataUrlValues : RegionValues("dataurl_tcc", "dataurl_tpe", "dataurl")

    object RmqValues : RegionValues("RMQ", "TSA", "TPE")

    object FileProviderValues : RegionValues(
        "com.weltevio.bustaichung.fileprovider",
        "com.weltevio.bustaipei.fileprovider",
        "com.weltevio.bustaiwan.fileprovider"
    )

    open class UniformValues internal constructor(allVariants: String) : RegionValues(
        allVariants, allVariants, allVariants
    )

    object MetrosValues : UniformValues("metros_v1")

    object TrainDataValues : UniformValues("train_data")

    /**
     * The when has no else branch, so a new Region2 value fails compilation until every object
     * maps it. For example, DataUrlValues with Taiwan gives "dataurl" with no suffix.
     */
    fun getValueForRegion(region: Region2): String = when (region) {
        Region2.Taichung -> taichungValue
        Region2.Taipei -> taipeiValue
        Region2.Taiwan -> taiwanValue
    }
}
