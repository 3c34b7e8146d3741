/*
 * Spring Data access to provider rows; only the inherited CRUD methods are available.
 */
package com.veldevel.ocp.core.metadb.repo.aiassistant.repository;

import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelProviderEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LargeModelProviderRepository extends JpaRepository<LargeModelProviderEntity, Long> {
}
