package com.valvatia.lookaround.gps;

/**
 * Posted by LocationService after it stored a new "lat" / "lng".
 */
public class LocationChangedEvent {
}
