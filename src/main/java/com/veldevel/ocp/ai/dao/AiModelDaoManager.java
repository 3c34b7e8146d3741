/*
 * Persistence contract for large model records: lookup by id, type or system-model status, and
 * updates to a model's system-model status.
 */
package com.veldevel.ocp.ai.dao;

import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;

import java.util.Collection;
import java.util.List;

public interface AiModelDaoManager {

    /**
     * Filters on type and system-model status together.
     */
    List<LargeModelEntity> findAllByTypeAndSystemModel(ModelType type, SystemModelStatus systemModel);

    /**
     * The system model of the type, or null when none is set.
     */
    LargeModelEntity findSystemModel(ModelType type);

    LargeModelEntity nullSafeGetModelById(Long id);

    LargeModelEntity tryGetModelById(Long id);

    void updateSystemModelStatus(Long id, SystemModelStatus systemModelStatus);

    /**
     * Batch lookup by a collection of ids.
     */
    List<LargeModelEntity> listModelsByIdList(Collection<Long> modelIdList);
}
