package com.pelrorio.vast.model;

/**
 * VAST tracking events; the names are the ones a VAST document uses in Tracking@event.
 */
public enum VASTEvent {
    impression,
    creativeView,
    start,
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    pause,
    resume,
    rewind,
    skip,
    close,
    click,
    mute,
    unmute
}
