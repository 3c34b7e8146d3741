/*
 * Asks the chat model which knowledge components and versions the user's rewritten query concerns,
 * then stores in RagContext the knowledge entries that retrieval will use. It emits TASK_START and
 * streams the model's answer, passing the text after "thought:" on to the client. The answer is
 * parsed into a RecognitionResult, and its tokens and time are added to the context before
 * TASK_END is emitted. The recognized list is then widened: all components when nothing was
 * recognized, otherwise the configured default components are added.
 */
package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.dao.AiKnowledgeDaoManager;
import com.veldevel.ocp.ai.internal.component.PromptTemplateManager;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.BasicComponent;
import com.veldevel.ocp.ai.internal.model.BasicKnowledge;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.ai.internal.model.event.Event;
import com.veldevel.ocp.ai.internal.model.event.Stage;
import com.veldevel.ocp.ai.internal.model.event.TaskEnd;
import com.veldevel.ocp.ai.internal.model.event.TaskStart;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeComponentEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;
import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.glassfish.jersey.internal.guava.Lists;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.Generation;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

/**
 * 组件识别，判断问题中涉及到那些组件.
 */
@Slf4j
public class ComponentRecognitionNode implements NodeAction {

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        // Timing starts before the prompt is built, and the cost is taken before the knowledge
        // list is built, so that step is not counted.
        long beginTime = System.currentTimeMillis();
        PromptTemplateManager promptTemplateManager = BeanUtils.getBean(PromptTemplateManager.class);
        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        Sinks.Many<ServerSentEvent<String>> emitter = WorkflowUtils.getServerEventEmitter(state);
        RagContext context = WorkflowUtils.getStateVal(state, "workflow_context", RagContext.class);
        ChatClient chatClient = WorkflowUtils.getChatClient(state);

        String taskDesc = i18nService.getMessage(Stage.COMPONENT_RECOGNITION.getI18nKey(), context.getLocale());
        TaskStart taskStart = TaskStart.builder().type(Stage.COMPONENT_RECOGNITION).desc(taskDesc).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_START, taskStart));

        String componentRecognition =
            promptTemplateManager.getPromptTemplate("COMPONENT_RECOGNITION");
        // The system prompt gets the query locale's language name rendered in Chinese and a
        // description of every component that has knowledge. buildComponentsDesc runs when the
        // spec is applied, reading the DAO each time.
        Consumer<ChatClient.PromptSystemSpec> specConsumer = (spec) -> spec.text(componentRecognition).params(Map.of(
            "locale", context.getLocale().getDisplayLanguage(Locale.CHINESE), "knowledge_components",
            buildComponentsDesc()));

        // The conversation history, the system prompt and the rewritten query as the user message
        // are sent as one streamed request.
        ChatClient.StreamResponseSpec responseSpec = chatClient.prompt().messages(context.getMessages())
            .system(specConsumer).user(context.getRewriteQuery()).stream();
        RecognitionResult recognitionResult = handleRecognitionResponse(responseSpec, emitter);
        log.info("Component recognition result: {}", recognitionResult);
        long costMills = System.currentTimeMillis() - beginTime;
        context.addTokens(recognitionResult.usedTokens);
        context.addCostMills(costMills);

        // The context is changed in place, so later nodes reading "workflow_context" see this
        // knowledge list.
        context.setKnowledgeList(buildRecognitionKnowledge(recognitionResult.getComponents()));
        log.debug("Component recognition list: {}", context.getKnowledgeList());

        TaskEnd taskEnd = TaskEnd.builder().result(recognitionResult).usedTimeMs(costMills)
            .type(Stage.COMPONENT_RECOGNITION).usedTokens(recognitionResult.getUsedTokens()).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_END, taskEnd));
        // Only the model-recognized components are returned under "recognition_components"; the
        // defaults or all-components widening appears only in the context's knowledge list.
        return Map.of("recognition_components", recognitionResult.getComponents());
    }

    // 基于识别结果构建真实参与检索的组件信息，如果组件信息未识别出来，使用全部组件，否则补充默认组件
    private List<BasicKnowledge> buildRecognitionKnowledge(List<BasicComponent> components) {
        AiPropertyManager aiPropertyManager = BeanUtils.getBean(AiPropertyManager.class);
        AiKnowledgeDaoManager aiKnowledgeDaoManager = BeanUtils.getBean(AiKnowledgeDaoManager.class);
        Set<String> componentNames = components.stream().map(BasicComponent::getComponent).collect(Collectors.toSet());
        List<KnowledgeComponentEntity> allComponents = aiKnowledgeDaoManager.listAllComponents();
        // A copy is taken so that adding default components never alters the parsed result's own
        // list.
        components = Lists.newArrayList(components);

        if (components.isEmpty()) {
            // use all components
            components = allComponents.stream().map(cop -> new BasicComponent(cop.getName())).toList();
            componentNames.addAll(allComponents.stream().map(KnowledgeComponentEntity::getName).toList());
        } else {
            // use default and recognition components
            List<String> defaultRetrieveKnowledge = aiPropertyManager.getDefaultRetrieveKnowledge();
            for (String defaultComponent : defaultRetrieveKnowledge) {
                // Defaults already recognized are skipped to avoid duplicates; recognized [A] with
                // defaults [A, B] gives [A, B].
                if (!componentNames.contains(defaultComponent)) {
                    components.add(BasicComponent.builder().component(defaultComponent).build());
                    componentNames.add(defaultComponent);
                }
            }
        }

        // Only names that exist in the component table survive, so names the model made up drop
        // out here.
        List<KnowledgeComponentEntity> realComponents = allComponents.stream()
                .filter(c -> componentNames.contains(c.getName())).toList();

        List<KnowledgeEntity> allKnowledge = aiKnowledgeDaoManager.listAllKnowledge();
        // Collectors.toMap throws IllegalStateException if two components share a name.
        Map<String, Long> componentIdMap = realComponents.stream()
                .collect(Collectors.toMap(KnowledgeComponentEntity::getName, KnowledgeComponentEntity::getId));
        Map<Long, List<KnowledgeEntity>> knowledgeMap = allKnowledge.stream()
            .collect(Collectors.groupingBy(KnowledgeEntity::getComponentId));

        List<BasicKnowledge> basicKnowledgeList = new ArrayList<>();
        for (BasicComponent basicComponent: components) {
            // A name with no component id, or a component with no knowledge, gives null here and
            // is skipped, because the map from groupingBy returns null for a missing or null key.
            List<KnowledgeEntity> knowledgeList = knowledgeMap.get(componentIdMap.get(basicComponent.getComponent()));
            if (CollectionUtils.isEmpty(knowledgeList)) {
                continue;
            }
            // When the model named no versions, only the highest version of that component is
            // used.
            if (CollectionUtils.isEmpty(basicComponent.getVersions())) {
                // 取最新版本
                basicKnowledgeList.add(BasicKnowledge.fromEntity(maxVersionKnowledge(knowledgeList)));
                continue;
            }

            // Otherwise only exact version matches are kept; requested versions that do not exist
            // add nothing.
            knowledgeList.stream()
                .filter(k -> basicComponent.getVersions().contains(k.getVersion()))
                .forEach(k -> basicKnowledgeList.add(BasicKnowledge.fromEntity(k)));
        }
        return basicKnowledgeList;
    }

    /**
     * Builds one line per component that has knowledge, as "name(v1,v2):description"; a component
     * with versions 4.2 and 4.3 gives "name(4.2,4.3):desc". Components with no knowledge are left
     * out.
     */
    private String buildComponentsDesc() {
        AiKnowledgeDaoManager aiKnowledgeDaoManager = BeanUtils.getBean(AiKnowledgeDaoManager.class);
        List<KnowledgeComponentEntity> components = aiKnowledgeDaoManager.listAllComponents();
        Map<Long, List<KnowledgeEntity>> knowledgeMap =
            aiKnowledgeDaoManager.listAllKnowledge().stream()
            .collect(Collectors.groupingBy(KnowledgeEntity::getComponentId));
        StringBuilder descBuilder = new StringBuilder();
        components.forEach(component -> {
            if (!knowledgeMap.containsKey(component.getId())) {
                return;
            }
            descBuilder.append(component.getName());

            List<String> versions = knowledgeMap.get(component.getId()).stream()
                .map(KnowledgeEntity::getVersion).toList();
            descBuilder.append("(").append(String.join(",", versions)).append(")");
            descBuilder.append(":").append(component.getDescription()).append("\n");
        });
        return descBuilder.toString();
    }

    private RecognitionResult handleRecognitionResponse(ChatClient.StreamResponseSpec responseSpec,
            Sinks.Many<ServerSentEvent<String>> emitter) {
        StringBuilder answer = new StringBuilder();
        AtomicInteger usedTokens = new AtomicInteger(0);
        AtomicBoolean arriveThought = new AtomicBoolean(false);

        // blockLast makes this wait until the whole stream has finished, so the answer and token
        // count are complete afterwards.
        responseSpec.chatResponse().doOnNext(response -> {
            Generation generation = response.getResult();
            // Chunks with no result or empty text are skipped, and their tokens are not counted.
            if (generation != null && !StringUtils.isEmpty(generation.getOutput().getText())) {
                AssistantMessage output = generation.getOutput();
                usedTokens.addAndGet(WorkflowUtils.computeUsedTokens(response));
                answer.append(output.getText());

                // Once the marker has been seen, each new chunk is forwarded to the client exactly
                // as it arrives.
                if (arriveThought.get()) {
                    // 抵达过 thought 则直接返回
                    WorkflowUtils.sentMessage(emitter, Stage.COMPONENT_RECOGNITION, output.getText());
                    return;
                }

                // 未抵达过 thought 继续判断，返回可能包含的数据
                int thoughtIdx;
                // A found marker yields its index plus 8, which is always above 0, while -1 means
                // not found. For "components: []\nthought: ab" everything after "thought:", here "
                // ab", is sent at once.
                if ((thoughtIdx = arriveThought(answer)) > 0) {
                    arriveThought.set(true);
                    WorkflowUtils.sentMessage(emitter, Stage.COMPONENT_RECOGNITION,
                            answer.substring(thoughtIdx));
                }
            } else {
                log.warn("Received empty response, just skip");
            }
        }).blockLast();


        log.debug("Recognition response answer:{}", answer);
        RecognitionResult result;
        // A parse failure falls back to an empty component list, which makes
        // buildRecognitionKnowledge use all components.
        try {
            result = RecognitionResult.fromAnswer(answer.toString());
        } catch (Exception ex) {
            log.warn("Failed to parse llm answer to RecognitionResult, answer:{}, use empty result", answer);
            result = RecognitionResult.builder().components(new ArrayList<>()).build();
        }
        // The summed token count is kept even when parsing fell back.
        result.setUsedTokens(usedTokens.get());
        return result;
    }

    /**
     * Parsed model answer: the component list, the model's thought text and the tokens used.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    private static class RecognitionResult {
        private List<BasicComponent> components;
        private String thought;
        private Integer usedTokens = 0;

        /**
         * 按照约定格式解析 LLM 回答的数据
         * <pre>
         * components: [{"component": "oceanbase_database", "versions": ["mysql_4_3_x"]}]
         * thought: My thought
         * </pre>
         *
         * @param answer LLM 返回的结果
         */
        public static RecognitionResult fromAnswer(String answer) {
            RecognitionResult result = new RecognitionResult();
            // The first line must hold the components JSON and the second the thought. A one-line
            // answer throws ArrayIndexOutOfBoundsException, which the caller turns into an empty
            // result.
            String []split = answer.trim().split("\n");

            // 解析 components 内容
            String components = split[0].substring(split[0].indexOf("components:") + 11);
            result.setComponents(JsonUtils.fromJsonList(components, BasicComponent.class));
            // A JSON value that parses to null, such as "null", becomes an empty list.
            if (result.getComponents() == null) {
                result.setComponents(new ArrayList<>());
            }
            // 解析 thought 内容
            result.setThought(split[1].substring(split[1].indexOf("thought:") + 8).trim());
            return result;
        }
    }

    /**
     * min with a reversed comparator picks the highest version by compareShortVersion. An empty
     * list gives null, but the caller only passes non-empty lists.
     */
    private KnowledgeEntity maxVersionKnowledge(List<KnowledgeEntity> knowledgeList) {
        return knowledgeList.stream()
            .min((o1, o2) -> ObVersion.compareShortVersion(o2.getVersion(), o1.getVersion())).orElse(null);
    }

    private int arriveThought(StringBuilder answer) {
        int idx = answer.indexOf("thought:");
        // Returns the position just after "thought:", whose length is 8, or -1 when the marker is
        // absent.
        return idx >= 0 ? idx + 8 : idx;
    }
}
