package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.SessionType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AiChatQueryParam {

    /**
     * Null or not positive starts a new session.
     */
    private Long sessionId;

    private Long modelId;

    private String content;

    /**
     * The title of an analyze session.
     */
    private String analyzeDesc;

    @Builder.Default
    private SessionType type = SessionType.NORMAL;
}
