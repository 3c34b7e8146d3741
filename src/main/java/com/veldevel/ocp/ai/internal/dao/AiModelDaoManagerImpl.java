/*
 * Reads and writes large-model records and their providers through two Spring Data repositories.
 * Models can be filtered by type and system-model status, and findSystemModel takes the first
 * system model of a type. Provider API keys are stored encrypted with Encryptors.caesarBase64.
 * Because of this, matching a provider by key loads every provider and decrypts each key in
 * memory. getOrCreateModelProvider reuses a provider whose decrypted key and base URL both match
 * before it creates a new one.
 */
package com.veldevel.ocp.ai.internal.dao;

import com.veldevel.ocp.ai.dao.AiModelDaoManager;
import com.veldevel.ocp.ai.model.param.CreateProviderParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelProviderEntity;
import com.veldevel.ocp.core.metadb.repo.aiassistant.repository.LargeModelProviderRepository;
import com.veldevel.ocp.core.metadb.repo.aiassistant.repository.LargeModelRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class AiModelDaoManagerImpl implements AiModelDaoManager {

    @Autowired
    private LargeModelRepository largeModelRepository;
    @Autowired
    private LargeModelProviderRepository largeModelProviderRepository;

    public List<LargeModelEntity> listLargeModels(QueryLargeModelParam param) {
        // With no type given, an empty predicate array is ANDed. JPA treats this as an always-true
        // conjunction, so every model is returned.
        Specification<LargeModelEntity> specification = new Specification<LargeModelEntity>() {
            public Predicate toPredicate(Root<LargeModelEntity> root, CriteriaQuery<?> query,
                    CriteriaBuilder criteriaBuilder) {
                List<Predicate> predicatesList = new ArrayList<>();
                if (param.getType() != null) {
                    predicatesList.add(criteriaBuilder.equal(root.get("type"), param.getType()));
                }
                Predicate[] predicates = new Predicate[predicatesList.size()];
                return criteriaBuilder.and(predicatesList.toArray(predicates));
            }
        };
        return largeModelRepository.findAll(specification);
    }

    @Override
    public List<LargeModelEntity> findAllByTypeAndSystemModel(ModelType type, SystemModelStatus systemModel) {
        return largeModelRepository.findAllByTypeAndSystemModel(type, systemModel);
    }

    @Override
    public LargeModelEntity findSystemModel(ModelType type) {
        // If several models of one type are marked as the system model, the first in repository
        // order wins. If there are none, the result is null rather than an exception.
        List<LargeModelEntity> systemModels = findAllByTypeAndSystemModel(type, SystemModelStatus.SYSTEM_MODEL);
        return CollectionUtils.isEmpty(systemModels) ? null : systemModels.get(0);
    }

    public List<LargeModelEntity> findAllBySystemModel(SystemModelStatus systemModel) {
        return largeModelRepository.findAllBySystemModel(systemModel);
    }

    public List<LargeModelEntity> saveAllAndFlush(List<LargeModelEntity> largeModelEntityList) {
        return largeModelRepository.saveAllAndFlush(largeModelEntityList);
    }

    public LargeModelEntity saveAndFlush(LargeModelEntity largeModelEntity) {
        return largeModelRepository.saveAndFlush(largeModelEntity);
    }

    @Override
    public LargeModelEntity nullSafeGetModelById(Long id) {
        // Throws the model-not-found error with the id. tryGetModelById is the variant that
        // returns null instead.
        return largeModelRepository.findById(id)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.AI_MODEL_NOT_FOUND, id));
    }

    @Override
    public LargeModelEntity tryGetModelById(Long id) {
        return largeModelRepository.findById(id).orElse(null);
    }

    public List<LargeModelEntity> findAllByProviderId(Long providerId) {
        // The underscore in the derived query name tells Spring Data to traverse the provider
        // association's id property.
        return largeModelRepository.findAllByProvider_id(providerId);
    }

    public void deleteModelById(Long modelId) {
        largeModelRepository.deleteById(modelId);
    }

    public void deleteModelsById(List<Long> modelIdsToDelete) {
        largeModelRepository.deleteAllById(modelIdsToDelete);
    }

    @Override
    public void updateSystemModelStatus(Long id, SystemModelStatus systemModelStatus) {
        largeModelRepository.updateSystemModelStatus(id, systemModelStatus);
    }

    public Optional<LargeModelProviderEntity> findProviderByApiKeyAndBaseUrl(String apiKey, String baseUrl) {
        // Matching compares decrypted keys, so it runs in memory over all provider rows. Its cost
        // grows with the number of providers.
        List<LargeModelProviderEntity> allProviders = largeModelProviderRepository.findAll();
        return allProviders.stream()
                .filter(provider -> {
                    boolean baseUrlSame = StringUtils.equals(baseUrl, provider.getBaseUrl());
                    // The key is decrypted for each provider visited, even when its base URL
                    // already differs.
                    boolean apiKeySame = StringUtils.equals(apiKey,
                            Encryptors.caesarBase64().decrypt(provider.getApiKey()));
                    return baseUrlSame && apiKeySame;
                })
                .findFirst();
    }

    /**
     * Stores the provider entity exactly as given. Unlike getOrCreateModelProvider, it does not
     * encrypt apiKey, so callers must pass the already encrypted value.
     */
    public LargeModelProviderEntity saveAndFlush(LargeModelProviderEntity entity) {
        return largeModelProviderRepository.saveAndFlush(entity);
    }

    public LargeModelProviderEntity nullSafeGetProviderById(Long id) {
        return largeModelProviderRepository.findById(id)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.AI_PROVIDER_NOT_FOUND, id));
    }

    public void deleteProviderById(Long providerId) {
        largeModelProviderRepository.deleteById(providerId);
    }

    @Transactional(rollbackFor = Exception.class)
    public LargeModelProviderEntity getOrCreateModelProvider(CreateProviderParam param) {
        // An existing provider is reused when both the key and the base URL match. In that case
        // the name, description and builtIn values in param are ignored.
        LargeModelProviderEntity provider
                = findProviderByApiKeyAndBaseUrl(param.getApiKey(), param.getBaseUrl()).orElse(null);
        if (provider == null) {
            log.info("Create new model provider: name={}, baseUrl={}", param.getName(), param.getBaseUrl());
            provider = new LargeModelProviderEntity();
            provider.setName(param.getName());
            provider.setBuiltIn(param.getBuiltIn());
            provider.setBaseUrl(param.getBaseUrl());
            provider.setDescription(param.getDescription());
            // Only the encrypted key is persisted, and findProviderByApiKeyAndBaseUrl decrypts it
            // again for comparison.
            provider.setApiKey(Encryptors.caesarBase64().encrypt(param.getApiKey()));
            provider = largeModelProviderRepository.saveAndFlush(provider);
        }
        return provider;
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteModelByProviderId(Long providerId, Collection<String> modelList) {
        log.info("Delete models by provider {}, models:{}", providerId, modelList);
        // Removes only the named models that belong to this provider. It runs in a transaction so
        // the delete commits or rolls back as a unit.
        largeModelRepository.deleteAllByProviderIdAndNameIn(providerId, modelList);
    }

    @Override
    public List<LargeModelEntity> listModelsByIdList(Collection<Long> modelIdList) {
        return largeModelRepository.findAllByIdIn(modelIdList);
    }
}
