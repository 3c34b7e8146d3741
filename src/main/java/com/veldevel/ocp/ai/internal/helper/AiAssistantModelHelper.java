package com.veldevel.ocp.ai.internal.helper;

import com.veldevel.ocp.ai.model.ChatSession;
import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.LargeModelProvider;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelProviderEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionEntity;

public class AiAssistantModelHelper {

    public static ChatSession mapToChatSession(ChatSessionEntity entity) {
        ChatSession chatSession = new ChatSession();
        chatSession.setId(entity.getId());
        chatSession.setRagSessionId(entity.getId());
        chatSession.setLastQuestionTime(entity.getLastQuestionTime());
        chatSession.setTitle(entity.getTitle());
        chatSession.setUserId(entity.getUserId());
        chatSession.setCreateTime(entity.getCreateTs());
        chatSession.setUpdateTime(entity.getUpdateTs());
        chatSession.setType(entity.getType());
        return chatSession;
    }

    public static LargeModel mapToLargeModel(LargeModelEntity entity) {
        return LargeModel.builder()
                .id(entity.getId())
                .provider(mapToModelProvider(entity.getProvider()))
                .ragModelId(entity.getRagModelId())
                .name(entity.getName())
                .type(entity.getType())
                .status(entity.getStatus())
                .systemModel(entity.getSystemModel())
                .createTs(entity.getCreateTs())
                .updateTs(entity.getUpdateTs())
                .build();
    }

    public static LargeModelProvider mapToModelProvider(LargeModelProviderEntity entity) {
        return LargeModelProvider.builder()
                .id(entity.getId())
                .ragProviderId(entity.getRagProviderId())
                .name(entity.getName())
                .baseUrl(entity.getBaseUrl())
                .builtIn(entity.getBuiltIn())
                .description(entity.getDescription())
                .createTs(entity.getCreateTs())
                .updateTs(entity.getUpdateTs())
                .build();
    }
}
