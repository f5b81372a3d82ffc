/*
 * Exception signalling that access to location was not permitted.
 */
package app.location

class LocationPermissionException : Exception("location permission not permitted")
