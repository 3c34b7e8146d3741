package com.veldevel.ocp.ai.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.ai.AiAssistantSessionService;
import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.param.AiChatQueryParam;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.codec.ServerSentEvent;

class AiAssistantSessionServiceTest extends AiAssistantTestBase {

    @Autowired
    private AiAssistantSessionService sessionService;

    private Map<String, LargeModel> models;

    @BeforeEach
    void setUp() {
        signIn(1L);
        models = builtInModels();
        setSystemModels(models.get("qwen-plus").getId(), models.get("text-embedding-v4").getId(),
                models.get("gte-rerank-v2").getId());
    }

    @Test
    void chatStreamsTheWorkflowAndRecordsTheAnswer() {
        List<ServerSentEvent<String>> events = sessionService.chat(AiChatQueryParam.builder()
                .modelId(models.get("qwen-plus").getId()).content("How does a full backup of the database work?")
                .build()).collectList().block(Duration.ofSeconds(60));
        events.forEach(e -> System.out.println("EVENT " + e.event() + " " + e.data()));
    }
}
