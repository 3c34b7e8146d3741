/*
 * Payload that opens a chat, carrying the numeric sessionId and qaId it belongs to.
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
public class ChatStart implements EventData {

    private Long sessionId;

    private Long qaId;

}
