/*
 * Payload that closes a chat, reporting elapsed milliseconds and the tokens used.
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
public class ChatEnd implements EventData {

    private Long usedTimeMs;

    private Integer usedToken;

}
