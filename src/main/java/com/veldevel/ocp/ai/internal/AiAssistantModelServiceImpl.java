/*
 * Manages the AI assistant's large models and their providers: listing them, creating them,
 * checking that they can be reached, deleting them, editing providers and switching the system
 * models. Built-in providers are kept in sync by two sources. LLM ids come from the provider's
 * OpenAI-compatible model listing, and embedding and rerank names come from configuration; missing
 * entities are added and vanished ones deleted. API keys are stored encrypted with
 * Encryptors.caesarBase64 and decrypted just before each outbound call. Switching system models
 * first marks the chosen models SETTING_AS_SYSTEM_MODEL and records the current and target ids in
 * a Context, then submits a manual task chain built from those ids.
 */
package com.veldevel.ocp.ai.internal;

import static com.veldevel.ocp.core.constant.ai.SystemModelStatus.NON_SYSTEM_MODEL;
import static com.veldevel.ocp.core.i18n.ErrorCodes.AI_ASSISTANT_VISIT_BUILT_IN_PROVIDER_LLM_MODELS_FAILED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.AI_HAS_SETTING_SYSTEM_MODEL;
import static com.veldevel.ocp.core.i18n.ErrorCodes.AI_MODEL_NAME_IN_PROVIDER_EXIST;
import static com.veldevel.ocp.core.i18n.ErrorCodes.AI_PROVIDER_WITH_SAME_BASEURL_AND_APIKEY_EXIST;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.ocp.ai.AiAssistantModelService;
import com.veldevel.ocp.ai.dao.AiChatSessionDaoManager;
import com.veldevel.ocp.ai.dao.AiKnowledgeDaoManager;
import com.veldevel.ocp.ai.internal.checker.ModelChecker;
import com.veldevel.ocp.ai.internal.component.OpenAiApiHolder;
import com.veldevel.ocp.ai.internal.dao.AiModelDaoManagerImpl;
import com.veldevel.ocp.ai.internal.helper.AiAssistantModelHelper;
import com.veldevel.ocp.ai.internal.model.OpenAiModelConfig;
import com.veldevel.ocp.ai.internal.task.CreateVectorizedKnowledgeBaseTask;
import com.veldevel.ocp.ai.internal.task.SetEmbeddingSystemModelTask;
import com.veldevel.ocp.ai.internal.task.SetLlmSystemModelTask;
import com.veldevel.ocp.ai.internal.task.SetRerankSystemModelTask;
import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.SystemModelInfo;
import com.veldevel.ocp.ai.model.param.CheckModelConnectParam;
import com.veldevel.ocp.ai.model.param.CreateLargeModelParam;
import com.veldevel.ocp.ai.model.param.CreateProviderParam;
import com.veldevel.ocp.ai.model.param.ModifyLargeModelProviderParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.ai.model.param.SetSystemModelParam;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.constant.ai.ModelStatus;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelProviderEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;
import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.core.property.model.BuiltInProviderConfig;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.openai.client.OpenAIClient;
import com.openai.client.OpenAIClientImpl;
import com.openai.client.okhttp.OkHttpClient;
import com.openai.core.ClientOptions;
import com.openai.core.http.HttpClient;
import com.openai.models.models.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class AiAssistantModelServiceImpl implements AiAssistantModelService {
    /**
     * The concrete DAO manager is injected here, and every model and provider read, save and
     * delete in this class goes through it.
     */
    private final AiModelDaoManagerImpl aiModelDaoManager;
    private final AiChatSessionDaoManager aiChatSessionDaoManager;
    /**
     * Runs the manual task chain that setSystemModels builds; the Context handed to it is the only
     * channel carrying model ids to those tasks.
     */
    private final TaskInstanceManager taskInstanceManager;
    private final AiPropertyManager aiPropertyManager;
    private final AiKnowledgeDaoManager aiKnowledgeDaoManager;
    /**
     * Supplies the OpenAiApi used by checkModelConnect for non-rerank models, keyed by the base
     * URL and plaintext API key.
     */
    private final OpenAiApiHolder openAiApiHolder;
    private final I18nService i18nService;

    @Override
    public SystemModelInfo getSystemModels() {
        // Each list holds the confirmed system models of its type followed by those still pending,
        // so during a switch a type can show both the old and the new model.
        SystemModelInfo info = new SystemModelInfo();

        List<LargeModelEntity> llmModel = new ArrayList<>();
        llmModel.addAll(aiModelDaoManager.findAllByTypeAndSystemModel(ModelType.LLM,
                SystemModelStatus.SYSTEM_MODEL));
        llmModel.addAll(aiModelDaoManager.findAllByTypeAndSystemModel(ModelType.LLM,
                SystemModelStatus.SETTING_AS_SYSTEM_MODEL));
        info.setLlmModel(llmModel.stream().map(AiAssistantModelHelper::mapToLargeModel).collect(Collectors.toList()));


        List<LargeModelEntity> embeddingModel = new ArrayList<>();
        embeddingModel.addAll(aiModelDaoManager.findAllByTypeAndSystemModel(ModelType.EMBEDDING,
                SystemModelStatus.SYSTEM_MODEL));
        embeddingModel.addAll(aiModelDaoManager.findAllByTypeAndSystemModel(ModelType.EMBEDDING,
                SystemModelStatus.SETTING_AS_SYSTEM_MODEL));
        info.setEmbeddingModel(embeddingModel.stream().map(AiAssistantModelHelper::mapToLargeModel)
                .collect(Collectors.toList()));

        List<LargeModelEntity> rerankModel = new ArrayList<>();
        rerankModel.addAll(aiModelDaoManager.findAllByTypeAndSystemModel(ModelType.RERANK,
                SystemModelStatus.SYSTEM_MODEL));
        rerankModel.addAll(aiModelDaoManager.findAllByTypeAndSystemModel(ModelType.RERANK,
                SystemModelStatus.SETTING_AS_SYSTEM_MODEL));
        info.setRerankModel(rerankModel.stream().map(AiAssistantModelHelper::mapToLargeModel)
                .collect(Collectors.toList()));

        return info;
    }

    @Override
    public List<LargeModel> listLargeModels(QueryLargeModelParam param) {
        return aiModelDaoManager.listLargeModels(param).stream()
                .map(AiAssistantModelHelper::mapToLargeModel)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<LargeModel> createLargeModel(CreateLargeModelParam param) {
        // Provider resolution has two paths: an explicit providerId reuses that provider, and
        // without one a provider is built from the key, base URL and name in the request.
        LargeModelProviderEntity provider;
        if (param.getProviderId() != null) {
            // 使用已有的Provider
            provider = aiModelDaoManager.nullSafeGetProviderById(param.getProviderId());
            // Model names only need to be unique within a provider; the check compares names
            // exactly, so case differences count as distinct names.
            validModelNameNotExistInProvider(provider, param.getName());
        } else {
            // Provider不存在时自动创建Provider
            validProviderNotExist(param.getApiKey(), param.getBaseUrl());
            BuiltInProviderConfig providerConfig = aiPropertyManager.getBuiltInProviderConfig();
            // For built-in providers the base URL comes from configuration by provider name and
            // any URL in the request is ignored; custom providers use the request URL as given.
            String baseUrl = param.getBuiltIn() ? providerConfig.getBaseUrl(param.getProviderName()) : param.getBaseUrl();
            CreateProviderParam createProviderParam = new CreateProviderParam();
            createProviderParam.setName(param.getProviderName());
            createProviderParam.setBuiltIn(param.getBuiltIn());
            createProviderParam.setApiKey(param.getApiKey());
            createProviderParam.setBaseUrl(baseUrl);
            provider = aiModelDaoManager.getOrCreateModelProvider(createProviderParam);
        }
        if (!param.getBuiltIn()) {
            // 创建自定义模型
            log.info("Create custom {} model: {}", param.getType(), param.getName());
            LargeModelEntity model = buildModelEntity(provider, param.getType(), param.getName(), null);
            // A custom model is created one at a time with no maxTokens and as a non-system model,
            // so the caller always gets a one-element list.
            return Collections.singletonList(AiAssistantModelHelper.mapToLargeModel(aiModelDaoManager.saveAndFlush(model)));
        } else {
            // 创建内置模型
            log.info("Batch create built-in models for provider:{}", provider.getName());
            // For built-in providers the whole catalogue is synced, and the returned list holds
            // only the models newly inserted by this call, which may be empty if the provider was
            // already up to date.
            return refreshBuiltInProviderModels(provider);
        }
    }

    @Override
    public CommonCheckResult checkModelConnect(CheckModelConnectParam param) {
        // 如果 param 中包含 model id, 以 modelId 为准验证
        // 如果 param 中包含 providerId, 以 providerId 获取模型列表进行验证
        // 否则使用 param.name, param.type, param.baseUrl, param.apiKey 进行连通性验证
        OpenAiModelConfig config = new OpenAiModelConfig();
        boolean builtIn = false;
        // With neither id given the request fields are used verbatim and the API key is treated as
        // plaintext; otherwise the stored entity supplies everything and its key is decrypted.
        if (param.getModelId() == null && param.getProviderId() == null) {
            log.info("Check model name={}, baseUrl={} connectable.", param.getName(), param.getBaseUrl());
            config.setBaseUrl(param.getBaseUrl());
            config.setApiKey(param.getApiKey());
            config.setName(param.getName());
            config.setType(param.getType());
        } else {
            // 以 ModelId 或者 ProviderId 查询模型信息
            LargeModelEntity model = null;
            if (param.getModelId() != null) {
                log.info("Check model id={} connectable.", param.getModelId());
                model = aiModelDaoManager.nullSafeGetModelById(param.getModelId());
            } else if (param.getProviderId() != null) {
                log.info("Check provider id={} connectable.", param.getProviderId());
                // The provider's first stored model stands in for the whole provider, so this
                // branch expects the provider to have at least one model; get(0) on an empty list
                // throws IndexOutOfBoundsException.
                model = aiModelDaoManager.findAllByProviderId(param.getProviderId()).get(0);
            }
            config.setType(model.getType());
            config.setName(model.getName());
            config.setBaseUrl(model.getProvider().getBaseUrl());
            config.setApiKey(Encryptors.caesarBase64().decrypt(model.getProvider().getApiKey()));
            // builtIn stays false on the request-fields path, which makes a rerank check there
            // always use the request base URL.
            builtIn = model.getProvider().getBuiltIn();
        }
        CommonCheckResult result = new CommonCheckResult(i18nService::getLocalizedMessage);
        ModelChecker checker;
        // Rerank models are probed by a dedicated checker against a rerank URL rather than through
        // the OpenAI-compatible API. For built-in providers that URL is read from configuration
        // under a fixed provider key.
        if (config.getType().equals(ModelType.RERANK)) {
            BuiltInProviderConfig providerConfig = aiPropertyManager.getBuiltInProviderConfig();
            String rerankUrl = builtIn ? providerConfig.getRerankUrl("QWen") : config.getBaseUrl();
            checker = ModelChecker.getRerankModelChecker(rerankUrl, config.getApiKey(), config.getName());
        } else {
            OpenAiApi openAiApi = openAiApiHolder.getOpenAiApi(config.getBaseUrl(), config.getApiKey());
            checker = ModelChecker.getChecker(config, openAiApi);
        }
        // A failed probe is reported inside the result as a localized error code, not as an
        // exception, so callers must inspect the result.
        if (!checker.check()) {
            result.invalid(ErrorCodes.AI_ASSISTANT_CHECK_MODEL_CONNECTABLE_FAILED);
        }
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteLargeModel(Long modelId) {
        LargeModelEntity modelEntity = aiModelDaoManager.nullSafeGetModelById(modelId);
        LargeModelProviderEntity providerEntity = modelEntity.getProvider();

        log.info("Delete model={}:{} begin.", modelEntity.getId(), modelEntity.getName());
        // 删除会话中原来的model
        if (modelEntity.getType().equals(ModelType.LLM)) {
            aiChatSessionDaoManager.batchUpdateModelIdByModelId(modelId, null);
        }

        // 删除模型和Provider
        boolean deleteProvider = aiModelDaoManager.findAllByProviderId(providerEntity.getId()).size() == 1;
        if (deleteProvider) {
            // 删除模型的同时也删除 provider
            log.info("Provider={} has only one model, will delete provider at the same time.", providerEntity.getId());
            // The model is deleted before its provider because it refers to the provider.
            aiModelDaoManager.deleteModelById(modelEntity.getId());
            aiModelDaoManager.deleteProviderById(providerEntity.getId());
        } else {
            aiModelDaoManager.deleteModelById(modelEntity.getId());
        }
        log.info("Delete model={} done.", modelId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modifyLargeModelProvider(Long providerId, ModifyLargeModelProviderParam param) {
        LargeModelProviderEntity providerEntity = aiModelDaoManager.nullSafeGetProviderById(providerId);
        // Empty strings mean "leave unchanged", so this method cannot clear a description.
        if (StringUtils.isNotEmpty(param.getDescription())) {
            // 更新描述信息
            log.info("Update provider {} description to {}", providerEntity.getName(), param.getDescription());
            providerEntity.setDescription(param.getDescription());
        }
        if (StringUtils.isNotEmpty(param.getApiKey())) {
            // 更新apiKey
            log.info("Update provider {} api key", providerEntity.getName());
            // The new key must be encrypted onto the entity before the refresh, because
            // refreshBuiltInProviderModels decrypts provider.getApiKey() to call the provider with
            // the new credentials.
            providerEntity.setApiKey(Encryptors.caesarBase64().encrypt(param.getApiKey()));
            if (providerEntity.getBuiltIn()) {
                // 更新内置模型, 如果添加新模型则自动添加, 如果模型不存在则自动删除
                log.info("Refresh built-in provider {} models", providerEntity.getName());
                refreshBuiltInProviderModels(providerEntity);
            }
        }
        // Built-in providers keep their name because refreshModels looks up configured embedding
        // and rerank names, and max tokens, by that name.
        if (!providerEntity.getBuiltIn() && StringUtils.isNotEmpty(param.getProvider())) {
            log.info("Update provider {} name to {}", providerEntity.getName(), param.getProvider());
            providerEntity.setName(param.getProvider());
        }
        // All three edits go out in one save; the refresh above has already saved its own model
        // changes in the same transaction.
        aiModelDaoManager.saveAndFlush(providerEntity);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance setSystemModels(SetSystemModelParam param) {
        // 如果当前存在设置的系统模型则报错
        List<LargeModelEntity> settingModels = aiModelDaoManager.findAllBySystemModel(SystemModelStatus.SETTING_AS_SYSTEM_MODEL);
        // A switch still in progress, shown by any model in SETTING_AS_SYSTEM_MODEL, blocks a new
        // one, so at most one switch is pending at a time.
        ExceptionUtils.unExpected(settingModels.isEmpty(), AI_HAS_SETTING_SYSTEM_MODEL);
        // findFirst assumes at most one confirmed system model per type; if several existed, only
        // the first returned would go into the Context.
        List<LargeModelEntity> allSystemModels = aiModelDaoManager.findAllBySystemModel(SystemModelStatus.SYSTEM_MODEL);
        // 查找当前各类型的系统模型
        Optional<LargeModelEntity> llmSystemModel =
                allSystemModels.stream().filter(
                        model -> ModelType.LLM.equals(model.getType())).findFirst();
        Optional<LargeModelEntity> rerankSystemModel =
                allSystemModels.stream().filter(
                        model -> ModelType.RERANK.equals(model.getType())).findFirst();
        Optional<LargeModelEntity> embeddingSystemModel =
                allSystemModels.stream().filter(
                        model -> ModelType.EMBEDDING.equals(model.getType())).findFirst();

        // The Context always carries the current system model id of each type that has one, so the
        // tasks can tell the old model from the target.
        Context context = new Context();
        llmSystemModel.ifPresent(model -> context.put(ContextKey.LLM_SYSTEM_MODEL_ID, model.getId()));
        rerankSystemModel.ifPresent(model -> context.put(ContextKey.RERANK_SYSTEM_MODEL_ID, model.getId()));
        embeddingSystemModel.ifPresent(model -> context.put(ContextKey.EMBEDDING_SYSTEM_MODEL_ID, model.getId()));

        // 校验入参
        if (param.getLlmModelId() != null) {
            // An id of 0 means turning that type off: 0 is recorded as the target and no model
            // status is changed.
            if (param.getLlmModelId().equals(0L)) {
                context.put(ContextKey.LLM_SETTING_MODEL_ID, 0L);
            } else if (llmSystemModel.isEmpty() || !llmSystemModel.get().getId().equals(param.getLlmModelId())) {
                // Lookup by id fails for an unknown model; because the method rolls back on any
                // exception, earlier status updates in this call are undone too.
                LargeModelEntity llmToSet = aiModelDaoManager.nullSafeGetModelById(param.getLlmModelId());
                context.put(ContextKey.LLM_SETTING_MODEL_ID, llmToSet.getId());
                aiModelDaoManager.updateSystemModelStatus(llmToSet.getId(), SystemModelStatus.SETTING_AS_SYSTEM_MODEL);
            }
        }
        if (param.getRerankModelId() != null) {
            if (param.getRerankModelId().equals(0L)) {
                context.put(ContextKey.RERANK_SETTING_MODEL_ID, 0L);
            } else if (rerankSystemModel.isEmpty() || !rerankSystemModel.get().getId().equals(param.getRerankModelId())) {
                LargeModelEntity rerankToSet = aiModelDaoManager.nullSafeGetModelById(param.getRerankModelId());
                context.put(ContextKey.RERANK_SETTING_MODEL_ID, rerankToSet.getId());
                aiModelDaoManager.updateSystemModelStatus(rerankToSet.getId(), SystemModelStatus.SETTING_AS_SYSTEM_MODEL);
            }
        }
        if (param.getEmbeddingModelId() != null) {
            if (param.getEmbeddingModelId().equals(0L)) {
                context.put(ContextKey.EMBEDDING_SETTING_MODEL_ID, 0L);
            } else {
                // 知识只限制变更模型的情况，关闭不需要限制
                List<KnowledgeEntity> knowledgeEntityList = aiKnowledgeDaoManager.listAllKnowledge();
                // Any knowledge entry still uploading blocks a non-zero embedding choice, even one
                // equal to the current embedding model, since this check runs before the
                // comparison below.
                boolean allUploaded = knowledgeEntityList.stream().noneMatch(knowledge -> knowledge.getStatus().isUploading());
                require(allUploaded, ErrorCodes.AI_ASSISTANT_EMBED_NOT_ALLOWED_WHEN_KNOWLEDGE_UPLOADING);
                if (embeddingSystemModel.isEmpty()
                        || !embeddingSystemModel.get().getId().equals(param.getEmbeddingModelId())) {
                    LargeModelEntity embeddingToSet = aiModelDaoManager.nullSafeGetModelById(param.getEmbeddingModelId());
                    context.put(ContextKey.EMBEDDING_SETTING_MODEL_ID, embeddingToSet.getId());
                    aiModelDaoManager.updateSystemModelStatus(embeddingToSet.getId(), SystemModelStatus.SETTING_AS_SYSTEM_MODEL);
                }
            }
        }

        // The tasks run in this fixed order, so the embedding system model is set only after
        // CreateVectorizedKnowledgeBaseTask has run.
        TemplateBuilder builder = new TemplateBuilder();
        builder.name("Set ai assistant system models")
                .addNode(new SetRerankSystemModelTask())
                .andThen(new SetLlmSystemModelTask())
                .andThen(new CreateVectorizedKnowledgeBaseTask())
                .andThen(new SetEmbeddingSystemModelTask());
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    private List<LargeModel> refreshBuiltInProviderModels(LargeModelProviderEntity provider) {
        log.info("Refresh built-in provider {} models", provider.getName());
        List<Model> models = new ArrayList<>();
        try {
            // The decrypted key lives only inside this call. The HTTP client is closed by
            // try-with-resources once the listing returns.
            String apiKey = Encryptors.caesarBase64().decrypt(provider.getApiKey());
            try (HttpClient httpClient = OkHttpClient.builder().build()) {
                ClientOptions options = ClientOptions.builder()
                        .apiKey(apiKey)
                        .httpClient(httpClient)
                        .baseUrl(provider.getBaseUrl())
                        .build();
                OpenAIClient openAIClient = new OpenAIClientImpl(options);
                models = openAIClient.models().list().data();
            }
        } catch (Exception ex) {
            // Any failure while decrypting, connecting or listing is logged and turned into the
            // visit-failed error code, so no partial sync happens without a model list.
            log.warn("Failed to visit build in provider llm models", ex);
            unExpected(false, AI_ASSISTANT_VISIT_BUILT_IN_PROVIDER_LLM_MODELS_FAILED);
        }
        List<LargeModelEntity> savedModels = aiModelDaoManager.findAllByProviderId(provider.getId());
        // Listed ids matching the exclude pattern are dropped before the diff. Saved LLMs whose
        // names are no longer in this filtered set are deleted below, including ones that become
        // excluded later.
        Set<String> currentLlmModels = models.stream().map(Model::id).filter(this::notExclude).collect(Collectors.toSet());
        Set<String> savedLlmModels = savedModels.stream().filter(model -> model.getType().equals(ModelType.LLM))
                .map(LargeModelEntity::getName).collect(Collectors.toSet());
        List<String> addModels = Lists.newArrayList(Sets.difference(currentLlmModels, savedLlmModels));
        // Sets.difference returns a live view over both sets; neither set is changed afterwards,
        // so the view stays stable while it is passed to the delete.
        Sets.SetView<String> deleteModels = Sets.difference(savedLlmModels, currentLlmModels);
        aiModelDaoManager.deleteModelByProviderId(provider.getId(), deleteModels);
        log.info("Detect {} new LLM models", addModels.size());
        // toMap throws IllegalStateException if the listing repeats an id; excluded ids are mapped
        // too, which is harmless because only added ids are looked up.
        Map<String, Model> modelMap = models.stream().collect(Collectors.toMap(Model::id, m -> m));
        // The arguments are swapped into compareModelCreateTime, so newer models come first and
        // models without a known creation time go last. For example, created times 100, 300 and
        // unknown sort as 300, 100, unknown.
        addModels.sort((m1, m2) -> compareModelCreateTime(modelMap.get(m2), modelMap.get(m1)));
        List<LargeModelEntity> incrementModels = addModels.stream()
                .map(model -> buildModelEntity(provider, ModelType.LLM, model, null))
                .collect(Collectors.toList());
        // Embedding and rerank models are synced from configuration, not from the provider
        // listing, and are appended after the LLM entries, then all are saved in one batch.
        incrementModels.addAll(refreshModels(savedModels, provider, ModelType.EMBEDDING));
        incrementModels.addAll(refreshModels(savedModels, provider, ModelType.RERANK));
        incrementModels = aiModelDaoManager.saveAllAndFlush(incrementModels);
        // The saved entities carry generated ids, which is why the mapping uses the list returned
        // by saveAllAndFlush.
        return incrementModels.stream().map(AiAssistantModelHelper::mapToLargeModel).toList();
    }

    private boolean notExclude(String model) {
        Pattern excludePattern = aiPropertyManager.getExcludeModelPattern();
        // matches() requires the whole model id to fit the pattern; a pattern that only matches
        // part of the id does not exclude it.
        return !excludePattern.matcher(model).matches();
    }

    private List<LargeModelEntity> refreshModels(List<LargeModelEntity> savedModels,
                                                 LargeModelProviderEntity provider, ModelType type) {
        BuiltInProviderConfig providerConfig = aiPropertyManager.getBuiltInProviderConfig();
        Set<String> saveModelNames = savedModels.stream()
                .filter(model -> model.getType().equals(type))
                .map(LargeModelEntity::getName)
                .collect(Collectors.toSet());
        // Configured names are looked up by provider name and type, which ties this sync to the
        // built-in provider's name staying unchanged.
        Set<String> currentModelNames = providerConfig.getModelNames(provider.getName(), type);
        Sets.SetView<String> addModels = Sets.difference(currentModelNames, saveModelNames);
        Sets.SetView<String> deleteModels = Sets.difference(saveModelNames, currentModelNames);
        // Saved models of this type that were removed from configuration are deleted for this
        // provider only.
        aiModelDaoManager.deleteModelByProviderId(provider.getId(), deleteModels);
        log.info("Detect {} new {} models", addModels.size(), type);
        return addModels
                .stream()
                .map(model -> {
                    // maxTokens comes from configuration per model, unlike LLM entries, which get
                    // null.
                    Integer maxTokens = providerConfig.getMaxTokens(provider.getName(), type, model);
                    return buildModelEntity(provider, type, model, maxTokens);
                })
                .collect(Collectors.toList());
    }

    private void validProviderNotExist(String apiKey, String baseUrl) {
        // illegalArgs receives true when no match exists, so the error is raised only when a
        // provider with this key and base URL is already stored.
        illegalArgs(aiModelDaoManager.findProviderByApiKeyAndBaseUrl(apiKey, baseUrl).isEmpty(), AI_PROVIDER_WITH_SAME_BASEURL_AND_APIKEY_EXIST);
    }

    private void validModelNameNotExistInProvider(LargeModelProviderEntity provider, String modelName) {
        List<LargeModelEntity> models = aiModelDaoManager.findAllByProviderId(provider.getId());
        // Raises the name-exists error with the provider and model names as message arguments when
        // any stored model of the provider has exactly this name.
        illegalArgs(models.stream().noneMatch(model -> modelName.equals(model.getName())), AI_MODEL_NAME_IN_PROVIDER_EXIST, provider.getName(), modelName);
    }

    private static LargeModelEntity buildModelEntity(LargeModelProviderEntity provider, ModelType type, String name, Integer maxTokens) {
        LargeModelEntity entity = new LargeModelEntity();
        entity.setProvider(provider);
        entity.setType(type);
        // Every new entity starts NORMAL and NON_SYSTEM_MODEL; a model gains a system status only
        // through setSystemModels.
        entity.setStatus(ModelStatus.NORMAL);
        entity.setName(name);
        entity.setMaxTokens(maxTokens);
        entity.setSystemModel(NON_SYSTEM_MODEL);
        return entity;
    }

    private int compareModelCreateTime(Model model1, Model model2) {
        // asKnown yields empty when the created field is missing or unrecognized, so such models
        // are ranked by the rules below instead of by timestamp.
        Optional<Long> created1 = model1._created().asKnown();
        Optional<Long> created2 = model2._created().asKnown();
        if (created1.isEmpty()) {
            // A missing timestamp ranks below any known one, and two missing timestamps count as
            // equal, keeping the comparator consistent in both argument orders.
            return created2.isEmpty() ? 0 : -1;
        } else if (created2.isEmpty()) {
            return 1;
        } else {
            // Ascending by timestamp here; the caller's swapped arguments turn this into
            // newest-first.
            return Long.compare(created1.get(), created2.get());
        }
    }
}
