package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.internal.component.PromptTemplateManager;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;

@Slf4j
public class RelatedQuestionAnalysisNode implements NodeAction {

    @Override
    public Map<String, Object> apply(OverAllState overAllState) throws Exception {
        long beginTime = System.currentTimeMillis();
        RagContext context = WorkflowUtils.getStateVal(overAllState, "workflow_context", RagContext.class);
        ChatClient chatClient = WorkflowUtils.getChatClient(overAllState);
        PromptTemplateManager promptTemplateManager = BeanUtils.getBean(PromptTemplateManager.class);

        CompletableFuture<List<String>> relatedQuestionsFuture = buildRelatedQuestionsFuture(chatClient, promptTemplateManager, context);
        context.setRelatedQuestionsFuture(relatedQuestionsFuture);
        context.addCostMills(System.currentTimeMillis() - beginTime);
        return overAllState.data();
    }

    private CompletableFuture<List<String>> buildRelatedQuestionsFuture(ChatClient chatClient,
                                                                        PromptTemplateManager promptTemplateManager,
                                                                        RagContext context) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                AiPropertyManager aiPropertyManager = BeanUtils.getBean(AiPropertyManager.class);
                String relatedQuestionPrompt = promptTemplateManager.getPromptTemplate("RELATED_QUESTION");
                String history = WorkflowUtils.generateTalkHistory(context.getMessages());
                String responseText = chatClient.prompt()
                        .system(sp -> sp.text(relatedQuestionPrompt).params(Map.of(
                                "locale", context.getLocale().getDisplayLanguage(Locale.CHINESE),
                                "question_count", String.valueOf(aiPropertyManager.getRelatedQuestionCount()),
                                "history", history,
                                "current_question", context.getQuery() != null ? context.getQuery() : "",
                                "documents", context.getRetrievedDocuments() != null ? context.getRetrievedDocuments() : "")))
                        .call().content();

                if (StringUtils.isEmpty(responseText)) {
                    return List.of();
                }

                List<String> result = JsonUtils.fromJsonList(responseText, String.class);
                return result != null ? result : List.of();
            } catch (Exception ex) {
                log.warn("Failed to generate related questions", ex);
                return List.of();
            }
        });
    }
}
