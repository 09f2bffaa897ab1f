package com.evnelor.ui.custom;

/**
 * Posted on the RxBus when a sensor has been connected.
 */
public class EventConnSuccess {
}
