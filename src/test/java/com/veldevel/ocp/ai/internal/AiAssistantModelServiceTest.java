/*
 * Tests the model service: creating custom models and their providers, the built-in provider's
 * models, listing by type, connection checks, deleting models, editing providers and setting
 * system models through a task of subtasks. The rows are shared by all tests, so each custom model
 * gets a provider with a random API key, and tests that change system models or model states
 * restore them in finally blocks. Results are checked through the service and through direct SQL
 * on the ai_large_model, ai_large_model_provider, ai_knowledge and ai_chat_session tables.
 */
package com.veldevel.ocp.ai.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.SystemModelInfo;
import com.veldevel.ocp.ai.model.param.CheckModelConnectParam;
import com.veldevel.ocp.ai.model.param.ModifyLargeModelProviderParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.ai.model.param.SetSystemModelParam;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AiAssistantModelServiceTest extends AiAssistantTestBase {

    /**
     * Reads the API key as stored, without decrypting it.
     */
    private String storedApiKey(Long providerId) {
        return jdbcTemplate.queryForObject("SELECT api_key FROM ai_large_model_provider WHERE id = ?", String.class,
                providerId);
    }

    /**
     * Values seen here are SYSTEM_MODEL, NON_SYSTEM_MODEL and SETTING_AS_SYSTEM_MODEL.
     */
    private String systemModel(Long modelId) {
        return jdbcTemplate.queryForObject("SELECT system_model FROM ai_large_model WHERE id = ?", String.class,
                modelId);
    }

    @Test
    void createLargeModelOnNewAndExistingProvidersAndRefusesDuplicates() {
        // A random key keeps this provider apart from those of other tests, which the base URL and
        // key duplicate check would otherwise refuse.
        String apiKey = "key-" + UUID.randomUUID();
        LargeModel first = createCustomModel(null, apiKey, ModelType.LLM, "qwen-max");
        Long providerId = first.getProvider().getId();
        // The stored key differs from the plain one and decrypts back to it.
        assertThat(storedApiKey(providerId)).isNotEqualTo(apiKey)
                .satisfies(stored -> assertThat(Encryptors.caesarBase64().decrypt(stored)).isEqualTo(apiKey));

        // Passing the existing provider id adds the model to that provider instead of creating a
        // new one.
        LargeModel second = createCustomModel(providerId, apiKey, ModelType.EMBEDDING, "text-embedding-v4");
        assertThat(second.getProvider().getId()).isEqualTo(providerId);

        // The same model name on the same provider is refused with
        // AI_MODEL_NAME_IN_PROVIDER_EXIST.
        assertThatThrownBy(() -> createCustomModel(providerId, apiKey, ModelType.LLM, "qwen-max"))
                .isInstanceOf(IllegalArgumentException.class)
                .extracting("errorCode").isEqualTo(ErrorCodes.AI_MODEL_NAME_IN_PROVIDER_EXIST);
        // A null provider id asks for a new provider, which is refused because one with the same
        // base URL and key already exists, even though the model name is new.
        assertThatThrownBy(() -> createCustomModel(null, apiKey, ModelType.LLM, "qwen-plus"))
                .isInstanceOf(IllegalArgumentException.class)
                .extracting("errorCode").isEqualTo(ErrorCodes.AI_PROVIDER_WITH_SAME_BASEURL_AND_APIKEY_EXIST);
    }

    @Test
    void builtInProviderTakesTheServicesChatModelsAndTheConfiguredModels() {
        Map<String, LargeModel> models = builtInModels();

        // The built-in provider holds exactly these four models: two chat models, one embedding
        // model and one rerank model.
        assertThat(models).containsOnlyKeys("qwen-plus", "qwen-max", "text-embedding-v4", "gte-rerank-v2");
        assertThat(models.get("qwen-plus").getType()).isEqualTo(ModelType.LLM);
        assertThat(models.get("text-embedding-v4").getType()).isEqualTo(ModelType.EMBEDDING);
        assertThat(models.get("gte-rerank-v2").getType()).isEqualTo(ModelType.RERANK);
        // The embedding model's max_tokens is stored as 8192.
        assertThat(jdbcTemplate.queryForObject("SELECT max_tokens FROM ai_large_model WHERE id = ?", Integer.class,
                models.get("text-embedding-v4").getId())).isEqualTo(8192);
    }

    @Test
    void listLargeModelsOfAllOrOneType() {
        builtInModels();
        List<LargeModel> all = modelService.listLargeModels(new QueryLargeModelParam());
        QueryLargeModelParam rerankOnly = new QueryLargeModelParam();
        rerankOnly.setType(ModelType.RERANK);
        List<LargeModel> reranks = modelService.listLargeModels(rerankOnly);

        assertThat(reranks).isNotEmpty().allMatch(model -> model.getType() == ModelType.RERANK);
        // The unfiltered list must be strictly longer, so models of other types exist besides the
        // rerank ones.
        assertThat(all).hasSizeGreaterThan(reranks.size());
    }

    @Test
    void checkModelConnectByParametersModelIdAndProviderId() {
        Map<String, LargeModel> models = builtInModels();
        // One model of each type is checked by its id alone.
        for (String name : List.of("qwen-plus", "text-embedding-v4", "gte-rerank-v2")) {
            CheckModelConnectParam byId = new CheckModelConnectParam();
            byId.setModelId(models.get(name).getId());
            assertThat(modelService.checkModelConnect(byId).isValid()).as(name).isTrue();
        }
        CheckModelConnectParam byProvider = new CheckModelConnectParam();
        byProvider.setProviderId(models.get("qwen-plus").getProvider().getId());
        assertThat(modelService.checkModelConnect(byProvider).isValid()).isTrue();

        // A model given by type, base URL, key and name is checked without being stored; an
        // unknown embedding name fails with a message rather than an exception.
        CheckModelConnectParam unknownModel = byParams(ModelType.EMBEDDING, standInBaseUrl, "no-such-embedding");
        CommonCheckResult result = modelService.checkModelConnect(unknownModel);
        assertThat(result.isValid()).isFalse();
        assertThat(result.getMessage()).startsWith("The model could not be reached");
        assertThat(modelService.checkModelConnect(byParams(ModelType.LLM, standInBaseUrl, "no-such-chat")).isValid())
                .isFalse();
        // Port 1 on localhost normally has no listener, so the rerank check fails even with a
        // valid model name.
        assertThat(modelService.checkModelConnect(byParams(ModelType.RERANK, "http://localhost:1/rerank",
                "gte-rerank-v2")).isValid()).isFalse();
    }

    private static CheckModelConnectParam byParams(ModelType type, String baseUrl, String name) {
        CheckModelConnectParam param = new CheckModelConnectParam();
        param.setType(type);
        param.setBaseUrl(baseUrl);
        param.setApiKey("any-key");
        param.setName(name);
        return param;
    }

    @Test
    void deleteLargeModelDropsItsLastProviderAndClearsSessions() {
        String apiKey = "key-" + UUID.randomUUID();
        LargeModel llm = createCustomModel(null, apiKey, ModelType.LLM, "qwen-plus");
        LargeModel embedding = createCustomModel(llm.getProvider().getId(), apiKey, ModelType.EMBEDDING,
                "text-embedding-v4");
        // A chat session for user 42 that points at the model about to be deleted.
        jdbcTemplate.update("INSERT INTO ai_chat_session (user_id, title, type, model_id) VALUES (42, 't', 'NORMAL', ?)",
                llm.getId());

        // Deleting the chat model removes its row, keeps the provider because the embedding model
        // still uses it, and sets the session's model_id to NULL instead of deleting the session.
        modelService.deleteLargeModel(llm.getId());
        assertThat(count("SELECT count(*) FROM ai_large_model WHERE id = ?", llm.getId())).isZero();
        assertThat(count("SELECT count(*) FROM ai_large_model_provider WHERE id = ?", llm.getProvider().getId()))
                .isOne();
        assertThat(count("SELECT count(*) FROM ai_chat_session WHERE user_id = 42 AND model_id IS NULL")).isOne();

        // With its last model gone, the provider row is deleted too.
        modelService.deleteLargeModel(embedding.getId());
        assertThat(count("SELECT count(*) FROM ai_large_model_provider WHERE id = ?", llm.getProvider().getId()))
                .isZero();
    }

    @Test
    void modifyLargeModelProviderDescriptionKeyAndName() {
        String apiKey = "key-" + UUID.randomUUID();
        Long customId = createCustomModel(null, apiKey, ModelType.LLM, "qwen-plus").getProvider().getId();
        ModifyLargeModelProviderParam param = new ModifyLargeModelProviderParam();
        param.setDescription("custom provider");
        param.setApiKey(apiKey + "-new");
        param.setProvider("Renamed");
        modelService.modifyLargeModelProvider(customId, param);
        // On a custom provider, the name, the description and the key are all changed, and the new
        // key is stored encrypted.
        assertThat(jdbcTemplate.queryForMap("SELECT name, description FROM ai_large_model_provider WHERE id = ?",
                customId)).containsEntry("name", "Renamed").containsEntry("description", "custom provider");
        assertThat(Encryptors.caesarBase64().decrypt(storedApiKey(customId))).isEqualTo(apiKey + "-new");

        LargeModel builtIn = builtInModels().get("qwen-max");
        Long builtInId = builtIn.getProvider().getId();
        // The built-in qwen-max row is deleted directly in SQL, bypassing the service.
        jdbcTemplate.update("DELETE FROM ai_large_model WHERE id = ?", builtIn.getId());
        ModifyLargeModelProviderParam newKey = new ModifyLargeModelProviderParam();
        newKey.setApiKey("built-in-key");
        newKey.setProvider("Renamed");
        // Modifying the built-in provider brings qwen-max back but keeps the provider's name, so
        // the requested rename is ignored.
        modelService.modifyLargeModelProvider(builtInId, newKey);
        assertThat(builtInModels()).containsKey("qwen-max");
        assertThat(jdbcTemplate.queryForObject("SELECT name FROM ai_large_model_provider WHERE id = ?", String.class,
                builtInId)).isEqualTo(BUILT_IN_PROVIDER);
    }

    @Test
    void setSystemModelsSwitchesCancelsReembedsAndShowsThem() {
        Map<String, LargeModel> models = builtInModels();
        Long plus = models.get("qwen-plus").getId();
        Long max = models.get("qwen-max").getId();
        Long rerank = models.get("gte-rerank-v2").getId();
        Long embedding = createCustomModel(null, "key-" + UUID.randomUUID(), ModelType.EMBEDDING,
                "text-embedding-v4").getId();
        try {
            // Arguments run LLM, embedding, rerank; each call must finish with the task
            // SUCCESSFUL.
            assertThat(setSystemModels(plus, null, rerank).getStatus()).isEqualTo(TaskInstance.Status.SUCCESSFUL);
            // Passing 0L for the rerank slot leaves no system rerank model, as the checks below
            // show.
            assertThat(setSystemModels(max, embedding, 0L).getStatus()).isEqualTo(TaskInstance.Status.SUCCESSFUL);
            assertThat(systemModel(plus)).isEqualTo("NON_SYSTEM_MODEL");
            assertThat(systemModel(max)).isEqualTo("SYSTEM_MODEL");
            assertThat(systemModel(rerank)).isEqualTo("NON_SYSTEM_MODEL");
            assertThat(systemModel(embedding)).isEqualTo("SYSTEM_MODEL");
            // Switching the embedding model re-embeds every knowledge and document row with the
            // new model.
            assertThat(count("SELECT count(*) FROM ai_knowledge WHERE embedding_model_id IS DISTINCT FROM ?",
                    embedding)).isZero();
            assertThat(count("SELECT count(*) FROM ai_knowledge_doc WHERE embedding_model_id IS DISTINCT FROM ?",
                    embedding)).isZero();

            SystemModelInfo info = modelService.getSystemModels();
            assertThat(info.getLlmModel()).extracting(LargeModel::getId).containsExactly(max);
            assertThat(info.getEmbeddingModel()).extracting(LargeModel::getId).containsExactly(embedding);
            assertThat(info.getRerankModel()).isEmpty();
        } finally {
            // Restores the built-in embedding model before deleting the custom one, so knowledge
            // is re-embedded with a model that still exists.
            setSystemModels(null, models.get("text-embedding-v4").getId(), null);
            modelService.deleteLargeModel(embedding);
        }
    }

    @Test
    void setSystemModelsIsRefusedWhileOneIsPending() {
        Long plus = builtInModels().get("qwen-plus").getId();
        // A model left in SETTING_AS_SYSTEM_MODEL marks a switch still pending.
        jdbcTemplate.update("UPDATE ai_large_model SET system_model = 'SETTING_AS_SYSTEM_MODEL' WHERE id = ?", plus);
        try {
            SetSystemModelParam param = new SetSystemModelParam();
            param.setLlmModelId(plus);
            // Any new switch is refused with UnexpectedException and AI_HAS_SETTING_SYSTEM_MODEL
            // while one is pending.
            assertThatThrownBy(() -> modelService.setSystemModels(param)).isInstanceOf(UnexpectedException.class)
                    .extracting("errorCode").isEqualTo(ErrorCodes.AI_HAS_SETTING_SYSTEM_MODEL);
        } finally {
            jdbcTemplate.update("UPDATE ai_large_model SET system_model = 'NON_SYSTEM_MODEL' WHERE id = ?", plus);
        }
    }

    @Test
    void failedSubtaskRollsBackTheFinishedOnesInReverse() {
        Map<String, LargeModel> models = builtInModels();
        Long plus = models.get("qwen-plus").getId();
        Long max = models.get("qwen-max").getId();
        Long rerank = models.get("gte-rerank-v2").getId();
        // Starting state: qwen-plus is the system LLM and there is no system rerank model.
        setSystemModels(plus, null, 0L);
        // An embedding model whose name the service does not know, so the subtask that builds the
        // vectorized knowledge base fails.
        LargeModel broken = createCustomModel(null, "key-" + UUID.randomUUID(), ModelType.EMBEDDING,
                "no-such-embedding");
        try {
            TaskInstance task = setSystemModels(max, broken.getId(), rerank);

            // The task fails at that subtask, and the LLM and rerank changes made before it are
            // undone: qwen-plus is still the system model, while qwen-max and the rerank model are
            // not.
            assertThat(task.getStatus()).isEqualTo(TaskInstance.Status.FAILED);
            assertThat(task.getFailedSubtask()).isEqualTo("Create vectorized knowledge base");
            assertThat(systemModel(plus)).isEqualTo("SYSTEM_MODEL");
            assertThat(systemModel(max)).isEqualTo("NON_SYSTEM_MODEL");
            assertThat(systemModel(rerank)).isEqualTo("NON_SYSTEM_MODEL");
        } finally {
            modelService.deleteLargeModel(broken.getId());
        }
    }
}
