/*
 * Event data announcing that a stage begins, with a description of it.
 */
package com.veldevel.ocp.ai.internal.model.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TaskStart implements EventData {

    private Stage type;

    private String desc;

}
