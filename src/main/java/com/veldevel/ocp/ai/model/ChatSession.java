/*
 * View of a chat session handed to callers, carrying its history as a list of ChatContext entries.
 */
package com.veldevel.ocp.ai.model;

import com.veldevel.ocp.core.constant.ai.SessionType;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ChatSession {

    private Long id;

    private Long ragSessionId;

    private Long userId;

    private String title;

    private SessionType type;

    private LargeModel llmModel;

    private OffsetDateTime lastQuestionTime;

    private Boolean expired;

    /**
     * Null unless set; emptySession sets it to an empty list so callers can iterate it.
     */
    private List<ChatContext> context;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;

    /**
     * What a user with no session gets: no id and no history.
     */
    public static ChatSession emptySession() {
        ChatSession session = new ChatSession();
        session.setContext(new ArrayList<>());
        return session;
    }
}
