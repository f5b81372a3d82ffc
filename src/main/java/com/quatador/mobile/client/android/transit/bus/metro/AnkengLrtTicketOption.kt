/*
 * Holds the fare choice for one metro line, which offers a full and a half ticket and keeps the
 * user's current pick. The factory builds an instance from a string that the parser matches
 * against enum constant names, and falls back to the full ticket when nothing matches.
 * displayPayload pairs a fixed key with the display type of the selected ticket.
 */
package com.quatador.mobile.client.android.transit.bus.metro

import app.resources2.ResourceIds2

class AnkengLrtTicketOption(userSelect: MetroFareOption.FareItem)
    : MetroFareOption(MetroLine.ANKENG_LRT) {

    override var selected: MetroFareOption.FareItem = userSelect
        protected set

    private val ticketTypes = listOf(
            TicketType.TicketPriceFull,
            TicketType.TicketPriceHalf)
    /**
     * Properties initialise in declaration order, so ticketTypes is already set when options is
     * read here, and the default is always the full-price ticket.
     */
    private val defaultTicket = options[0]

    override val defaultOption: MetroFareOption.FareItem
        get() = defaultTicket

    override val stationKey: String
        get() = ""

    override val displayPayload: MetroFareOption.DisplayPayload
        get() = MetroFareOption.DisplayPayload("mrt_aklrt_display", selected.displayType)

    override val options: List<MetroFareOption.FareItem>
        get() = ticketTypes

    private enum class TicketType : MetroFareOption.FareItem {
        TicketPriceFull {
            override val code: Int
                get() = 0
            override val labelRes: Int
                get() = ResourceIds2.ticketPriceFull
            override val displayType: String
                get() = "full"
        },
        TicketPriceHalf {
            override val code: Int
                get() = 2
            override val labelRes: Int
                get() = ResourceIds2.ticketPriceHalf
            override val displayType: String
                get() = "discount"
        };

        /**
         * key is the constant name, so passing a key to parse returns the same constant.
         */
        override val key: String = name

        companion object TicketTypeParser {
            fun parse(display: String): TicketType {
                return try {
                    // valueOf accepts only exact constant names such as "TicketPriceHalf". Any
                    // other string throws IllegalArgumentException, which is caught below.
                    valueOf(display)
                } catch (e: Exception) {
                    TicketPriceFull
                }
            }
        }
    }

    companion object AnkengLrtConfigFactory {
        fun create(display: String): AnkengLrtTicketOption {
            return AnkengLrtTicketOption(TicketType.parse(display))
        }
    }

}
