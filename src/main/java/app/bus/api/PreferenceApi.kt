/*
 * Combines the stop, route and bus group operations into one preference contract.
 */
package app.bus.api

interface PreferenceApi : StopGroupApi, RouteGroupApi, BusGroupApi
