/*
 * Carries a knowledge base's id, name and version for retrieval.
 */
package com.veldevel.ocp.ai.internal.model;

import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;

import lombok.Data;

/**
 * A knowledge base chosen for retrieval.
 */
@Data
public class BasicKnowledge {

    private Long knowledgeId;

    private String name;

    private String version;

    /**
     * Copies only id, name and version; the entity must not be null, since each getter is called
     * on it.
     */
    public static BasicKnowledge fromEntity(KnowledgeEntity entity) {
        BasicKnowledge knowledge = new BasicKnowledge();
        knowledge.setKnowledgeId(entity.getId());
        knowledge.setName(entity.getName());
        knowledge.setVersion(entity.getVersion());
        return knowledge;
    }
}
