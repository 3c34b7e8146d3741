/*
 * Payload that closes one stage, holding which Stage ran, its untyped result, and the time and
 * tokens it used.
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
public class TaskEnd implements EventData {

    private Stage type;

    private Object result;

    private Long usedTimeMs;

    private Integer usedTokens;

}
