/*
 * Spring Data access to prompt templates; findByType gives an empty Optional when no row has the
 * type.
 */
package com.veldevel.ocp.core.metadb.repo.aiassistant.repository;

import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.PromptTemplateEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PromptTemplateRepository extends JpaRepository<PromptTemplateEntity, Long> {

    Optional<PromptTemplateEntity> findByType(String type);
}
