/*
 * findByName returns null when no component has the name, and throws when several do.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KnowledgeComponentRepository extends JpaRepository<KnowledgeComponentEntity, Long> {

    KnowledgeComponentEntity findByName(String name);
}
