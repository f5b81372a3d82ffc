/*
 * Models the fare choices offered for each metro line and which one is currently picked. A factory
 * in the companion maps a MetroLine to a private subclass. Each subclass holds a fixed, ordered
 * options list of enum constants that implement FareItem, a selected item and a fallback default.
 * Callers build labels with getDisplayNames, then read and change the selection by position
 * through getSelectedIndex and selectIndex, which index the same options list. The choice is
 * persisted through getSelectedName, whose value can be passed back to the factory to rebuild the
 * same selection, while displayPayload pairs a per-line event name with the selected item's
 * displayType.
 */
package com.quatador.mobile.client.android.transit.bus.metro

import android.content.Context
import app.resources2.ResourceIds2

/**
 * The constructor is protected, so instances come only from the nested subclasses; each subclass
 * shown here passes its own MetroLine constant, so metro matches the subclass that create picked.
 */
abstract class MetroFareOption protected constructor(val metro: MetroLine) {

    /**
     * Pairs an event name fixed per line with the displayType of the current selection; each
     * subclass builds a new one on every read.
     */
    data class DisplayPayload(val eventName: String, val displayType: String)

    /**
     * One fare choice. code is a numeric id that can differ from the item's position in options,
     * key is the enum constant name accepted by the fromName lookups, and labelRes is a string
     * resource resolved in getDisplayNames.
     */
    interface FareItem {
        val code: Int
        val labelRes: Int
        val key: String
        val displayType: String
    }

    /**
     * Readable by anyone but only reassigned inside the class hierarchy, so outside callers change
     * it only through selectIndex.
     */
    abstract var selected: FareItem
        protected set
    /**
     * The order defines the positions used by getDisplayNames, getSelectedIndex and selectIndex,
     * so reordering it changes what each index means.
     */
    protected abstract val options: List<FareItem>
    abstract val stationKey: String
    abstract val displayPayload: DisplayPayload
    /**
     * Fallback for out-of-range positions in selectIndex; every subclass shown here sets it to
     * options[0], the full fare.
     */
    abstract val defaultOption: FareItem

    companion object MetroFareOptionFactory {
        /**
         * Any MetroLine not listed falls back to the Taipei options. For the subclasses below, the
         * string is resolved by enum constant name, e.g. "TicketPriceHalf", not by displayType
         * values such as "discount", and an unknown name selects the full fare.
         */
        fun create(metro: MetroLine, displayType: String): MetroFareOption {
            return when (metro) {
                MetroLine.KAOHSIUNG -> createKaohsiung(displayType)
                MetroLine.TAICHUNG -> createTaichung(displayType)
                MetroLine.TAIPEI -> createTaipei(displayType)
                MetroLine.DANHAI_LRT -> createDanhai(displayType)
                MetroLine.KAOHSIUNG_LRT -> createKaohsiungLrt(displayType)
                MetroLine.ANKENG_LRT -> createAnkeng(displayType)
                else -> createTaipei(displayType)
            }
        }

        fun createAnkeng(display: String): MetroFareOption {
            return AnkengLrtTicketOption.create(display)
        }

        fun createDanhai(display: String): MetroFareOption {
            return DanhaiLrtOption.create(display)
        }

        @JvmStatic
        fun createKaohsiungByIndex(i: Int): MetroFareOption {
            return KaohsiungOption.createByIndex(i)
        }

        fun createKaohsiung(display: String): MetroFareOption {
            return KaohsiungOption.createByName(display)
        }

        fun createKaohsiungLrt(display: String): MetroFareOption {
            return KaohsiungLrtOption.create(display)
        }

        fun createTaichung(display: String): MetroFareOption {
            return TaichungOption.create(display)
        }

        /**
         * The index is interpreted by TaipeiTicketPrice.fromIndex, which maps by fare code rather
         * than by list position.
         */
        @JvmStatic
        fun createTaipeiByIndex(i: Int): MetroFareOption {
            return TaipeiOption.createByIndex(i)
        }

        fun createTaipei(display: String): MetroFareOption {
            return TaipeiOption.createByName(display)
        }
    }

    /**
     * Labels come out in options order, so array position i corresponds to selectIndex(i) and to a
     * getSelectedIndex result of i.
     */
    fun getDisplayNames(context: Context): Array<String> {
        return options.map { context.getString(it.labelRes) }.toTypedArray()
    }

    fun getSelectedIndex(): Int {
        // indexOf returns -1 when selected is not in options, which is reported as 0. Example:
        // Taichung's TransitTime has code 3 but sits at position 2, so 2 is returned.
        return options.indexOf(selected).let { if (it < 0) 0 else it }
    }

    /**
     * The enum constant name; passing it to create with the same line restores this selection.
     */
    fun getSelectedName(): String = selected.key

    fun selectIndex(i: Int) {
        // getOrNull yields null for negative or too-large positions, e.g. 3 or -1 on Taichung's
        // three options, which then selects defaultOption instead of throwing.
        selected = options.getOrNull(i) ?: defaultOption
    }

    /**
     * Kaohsiung metro: four options whose codes equal their positions 0 to 3, so index-based and
     * code-based lookups agree here.
     */
    private class KaohsiungOption(userSelect: FareItem)
        : MetroFareOption(MetroLine.KAOHSIUNG) {

        companion object KaohsiungOptionFactory {
            fun createByIndex(i: Int): KaohsiungOption {
                return KaohsiungOption(KaohsiungTicketPrice.fromIndex(i))
            }

            fun createByName(name: String): KaohsiungOption {
                return KaohsiungOption(KaohsiungTicketPrice.fromName(name))
            }
        }

        /**
         * Starts from the constructor argument, which the factories always take from this class's
         * own enum, so it is one of the options entries.
         */
        override var selected: FareItem = userSelect
            protected set
        override val options: List<FareItem> =
            listOf(
                KaohsiungTicketPrice.TicketPriceFull,
                KaohsiungTicketPrice.TicketPriceCard,
                KaohsiungTicketPrice.TicketPriceHalf,
                KaohsiungTicketPrice.TransitTime
            )
        /**
         * Must stay below options: properties initialize in declaration order, and reading options
         * before its initializer ran would yield null and throw.
         */
        override val defaultOption: FareItem = options[0]
        override val stationKey = "mrt_khh_station"
        /**
         * Declared as a getter, so the payload follows the current selection each time it is read
         * instead of freezing the initial one.
         */
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_khh_display", selected.displayType)

        private enum class KaohsiungTicketPrice: FareItem {
            TicketPriceFull {
                override val code: Int
                    get() = 0
                override val labelRes: Int
                    get() = ResourceIds2.metro_khh_ticket_price_full
                override val displayType: String
                    get() = "full"
            },
            TicketPriceCard {
                override val code: Int
                    get() = 1
                override val labelRes: Int
                    get() = ResourceIds2.metro_khh_ticket_price_card
                override val displayType: String
                    get() = "easycard"
            },
            TicketPriceHalf {
                override val code: Int
                    get() = 2
                override val labelRes: Int
                    get() = ResourceIds2.metro_khh_ticket_price_half
                override val displayType: String
                    get() = "welfare"
            },
            TransitTime {
                override val code: Int
                    get() = 3
                override val labelRes: Int
                    get() = ResourceIds2.metro_khh_transit_time
                override val displayType: String
                    get() = "time"
            };

            // Enum name, later passed back to fromName to restore the selection
            override val key: String = name

            companion object KaohsiungTicketPriceFactory {
                /**
                 * Positions 0 to 3 follow the options order; any other value, including negatives,
                 * gives the full fare.
                 */
                fun fromIndex(i: Int): KaohsiungTicketPrice {
                    return when (i) {
                        0 -> TicketPriceFull
                        1 -> TicketPriceCard
                        2 -> TicketPriceHalf
                        3 -> TransitTime
                        else -> TicketPriceFull
                    }
                }

                /**
                 * valueOf throws IllegalArgumentException for a name that is not a constant of
                 * this enum; the catch turns that into the full fare, so restoring an unknown or
                 * stale name yields a usable option.
                 */
                fun fromName(name: String): KaohsiungTicketPrice {
                    try {
                        return valueOf(name)
                    } catch (ignore: Exception) {
                        return TicketPriceFull
                    }
                }
            }
        }
    }

    /**
     * Kaohsiung light rail: the same four choices, codes, label resources and displayType values
     * as the metro, but its own event and station keys and only a name-based factory.
     */
    private class KaohsiungLrtOption(userSelect: FareItem)
        : MetroFareOption(MetroLine.KAOHSIUNG_LRT) {

        companion object KaohsiungLrtOptionFactory {
            fun create(name: String): KaohsiungLrtOption {
                return KaohsiungLrtOption(KaohsiungLrtTicketPrice.fromName(name))
            }
        }

        override var selected: FareItem = userSelect
            protected set
        override val options: List<FareItem> =
            listOf(
                KaohsiungLrtTicketPrice.TicketPriceFull,
                KaohsiungLrtTicketPrice.TicketPriceCard,
                KaohsiungLrtTicketPrice.TicketPriceHalf,
                KaohsiungLrtTicketPrice.TransitTime
            )
        /**
         * Declared after options for the same initialization-order reason as in the Kaohsiung
         * metro class.
         */
        override val defaultOption: FareItem = options[0]
        override val stationKey = "mrt_klrt_station"
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_klrt_display", selected.displayType)

        private enum class KaohsiungLrtTicketPrice : FareItem {
            TicketPriceFull {
                override val code: Int
                    get() = 0
                override val labelRes: Int
                    get() = ResourceIds2.metro_khh_ticket_price_full
                override val displayType: String
                    get() = "full"
            },
            TicketPriceCard {
                override val code: Int
                    get() = 1
                override val labelRes: Int
                    get() = ResourceIds2.metro_khh_ticket_price_card
                override val displayType: String
                    get() = "easycard"
            },
            TicketPriceHalf {
                override val code: Int
                    get() = 2
                override val labelRes: Int
                    get() = ResourceIds2.metro_khh_ticket_price_half
                override val displayType: String
                    get() = "welfare"
            },
            TransitTime {
                override val code: Int
                    get() = 3
                override val labelRes: Int
                    get() = ResourceIds2.metro_khh_transit_time
                override val displayType: String
                    get() = "time"
            };

            override val key: String = name

            companion object KaohsiungLrtTicketPriceFactory {
                fun fromName(name: String): KaohsiungLrtTicketPrice {
                    try {
                        return valueOf(name)
                    } catch (ignore: Exception) {
                        return TicketPriceFull
                    }
                }
            }
        }
    }

    /**
     * Taichung: three options whose codes 0, 2 and 3 sit at positions 0, 1 and 2, so code and
     * position differ after the first item.
     */
    private class TaichungOption(userSelect: FareItem)
        : MetroFareOption(MetroLine.TAICHUNG) {

        companion object TaichungOptionFactory {
            fun create(name: String): TaichungOption {
                return TaichungOption(TaichungTicketPrice.fromName(name))
            }
        }

        override var selected: FareItem = userSelect
            protected set
        override val options: List<FareItem> =
            listOf(
                TaichungTicketPrice.TicketPriceFull,
                TaichungTicketPrice.TicketPriceHalf,
                TaichungTicketPrice.TransitTime
            )
        override val defaultOption: FareItem = options[0]
        override val stationKey = "mrt_tcc_station"
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_tcc_display", selected.displayType)

        private enum class TaichungTicketPrice : FareItem {
            TicketPriceFull {
                override val code: Int
                    get() = 0
                override val labelRes: Int
                    get() = ResourceIds2.metro_ticket_price_full
                override val displayType: String
                    get() = "full"
            },
            TicketPriceHalf {
                override val code: Int
                    get() = 2
                override val labelRes: Int
                    get() = ResourceIds2.metro_ticket_price_half
                override val displayType: String
                    get() = "discount"
            },
            TransitTime {
                override val code: Int
                    get() = 3
                override val labelRes: Int
                    get() = ResourceIds2.metro_transit_time
                override val displayType: String
                    get() = "time"
            };

            override val key: String = name

            companion object TaichungTicketPriceFactory {
                /**
                 * Same fallback as the other lookups: a name that is not a constant here, such as
                 * "TicketPriceCard", gives the full fare.
                 */
                fun fromName(name: String): TaichungTicketPrice {
                    try {
                        return valueOf(name)
                    } catch (ignore: Exception) {
                        return TicketPriceFull
                    }
                }
            }
        }
    }

    /**
     * Taipei: same layout as Taichung, three options with codes 0, 2 and 3 at positions 0, 1 and
     * 2, plus an index-based factory.
     */
    private class TaipeiOption(userSelect: FareItem)
        : MetroFareOption(MetroLine.TAIPEI) {

        companion object TaipeiOptionFactory {
            fun createByIndex(i: Int): TaipeiOption {
                return TaipeiOption(TaipeiTicketPrice.fromIndex(i))
            }

            fun createByName(name: String): TaipeiOption {
                return TaipeiOption(TaipeiTicketPrice.fromName(name))
            }
        }

        override var selected: FareItem = userSelect
            protected set
        override val options: List<FareItem> =
            listOf(
                TaipeiTicketPrice.TicketPriceFull,
                TaipeiTicketPrice.TicketPriceHalf,
                TaipeiTicketPrice.TransitTime
            )
        override val defaultOption: FareItem =options[0]
        override val stationKey = "mrt_tpe_station"
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_tpe_display", selected.displayType)

        private enum class TaipeiTicketPrice : FareItem {
            TicketPriceFull {
                override val code: Int
                    get() = 0
                override val labelRes: Int
                    get() = ResourceIds2.metro_ticket_price_full
                override val displayType: String
                    get() = "full"
            },
            TicketPriceHalf {
                override val code: Int
                    get() = 2
                override val labelRes: Int
                    get() = ResourceIds2.metro_ticket_price_half
                override val displayType: String
                    get() = "discount"
            },
            TransitTime {
                override val code: Int
                    get() = 3
                override val labelRes: Int
                    get() = ResourceIds2.metro_transit_time
                override val displayType: String
                    get() = "time"
            };

            override val key: String = name

            companion object TaipeiTicketPriceFactory {
                /**
                 * Maps by code, not by list position: 2 gives TicketPriceHalf, which
                 * getSelectedIndex then reports as 1; 1, 0 and any other value give the full fare.
                 */
                fun fromIndex(i: Int): TaipeiTicketPrice {
                    return when (i) {
                        2 -> TicketPriceHalf
                        3 -> TransitTime
                        else -> TicketPriceFull
                    }
                }

                fun fromName(name: String): TaipeiTicketPrice {
                    try {
                        return valueOf(name)
                    } catch (ignore: Exception) {
                        return TicketPriceFull
                    }
                }
            }
        }
    }

    /**
     * Danhai light rail: only full and discounted fares, using the same label resources and
     * displayType values as Taipei.
     */
    private class DanhaiLrtOption(userSelect: FareItem)
        : MetroFareOption(MetroLine.DANHAI_LRT) {

        companion object DanhaiLrtOptionFactory {
            fun create(name: String): DanhaiLrtOption {
                return DanhaiLrtOption(DanhaiTicketPrice.fromName(name))
            }
        }

        override var selected: FareItem = userSelect
            protected set
        override val options: List<FareItem> =
            listOf(
                DanhaiTicketPrice.TicketPriceFull,
                DanhaiTicketPrice.TicketPriceHalf
            )
        override val defaultOption: FareItem = options[0]
        override val stationKey = ""
        /**
         * The event name is the only line-specific part; the display type still comes from the
         * current selection.
         */
        override val displayPayload: DisplayPayload
            get() = DisplayPayload("mrt_nt_display", selected.displayType)

        private enum class DanhaiTicketPrice : FareItem {
            TicketPriceFull {
                override val code: Int
                    get() = 0
                override val labelRes: Int
                    get() = ResourceIds2.metro_ticket_price_full
                override val displayType: String
                    get() = "full"
            },
            TicketPriceHalf {
                override val code: Int
                    get() = 2
                override val labelRes: Int
                    get() = ResourceIds2.metro_ticket_price_half
                override val displayType: String
                    get() = "discount"
            };

            override val key: String = name

            companion object DanhaiTicketPriceFactory {
                fun fromName(name: String): DanhaiTicketPrice {
                    try {
                        return valueOf(name)
                    } catch (ignore: Exception) {
                        return TicketPriceFull
                    }
                }
            }
        }
    }
}
