/*
 * Holds two page strings, one for connection issues and one for unavailability.
 */
package com.selsalix.marathonbet.mobile

class ErrorPageSet(val connectionIssuePage: String, val unavailabilityPage: String)
