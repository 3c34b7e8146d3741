/*
 * Spring Data queries over large models: derived finders by type and system-model status, by
 * provider and by id set, plus two writes. JpaSpecificationExecutor adds criteria-built queries.
 */
package com.veldevel.ocp.core.metadb.repo.aiassistant.repository;

import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface LargeModelRepository extends JpaRepository<LargeModelEntity, Long>,
        JpaSpecificationExecutor<LargeModelEntity> {

    List<LargeModelEntity> findAllByTypeAndSystemModel(ModelType type, SystemModelStatus systemModel);

    List<LargeModelEntity> findAllBySystemModel(SystemModelStatus systemModel);

    /**
     * The underscore makes Spring Data walk the provider association to its id.
     */
    List<LargeModelEntity> findAllByProvider_id(Long providerId);

    List<LargeModelEntity> findAllByIdIn(Collection<Long> ids);

    /**
     * Bulk update in the database that returns the rows changed, 0 for an unknown id; loaded
     * entities keep their old value.
     */
    @Transactional
    @Modifying
    @Query("update LargeModelEntity m set m.systemModel = :systemModel where m.id = :id")
    int updateSystemModelStatus(@Param("id") Long id, @Param("systemModel") SystemModelStatus systemModel);

    /**
     * Derived delete: Spring Data loads matching models, with providerId resolved as provider.id,
     * and removes each one, under the default transaction manager.
     */
    @Transactional
    @Modifying
    void deleteAllByProviderIdAndNameIn(Long providerId, Collection<String> names);
}
