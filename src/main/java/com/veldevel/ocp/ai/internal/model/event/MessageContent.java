package com.veldevel.ocp.ai.internal.model.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A piece of a stage's streamed text.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MessageContent implements EventData {

    private Stage type;

    private String content;

}
