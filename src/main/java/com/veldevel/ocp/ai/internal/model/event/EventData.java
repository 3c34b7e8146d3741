/*
 * Marker type the event payload classes implement so they share one declared type.
 */
package com.veldevel.ocp.ai.internal.model.event;

public interface EventData {

}
