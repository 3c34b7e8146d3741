/*
 * JPA row of ai_knowledge: a knowledge base with name, description, component, version, progress
 * status and kind. It also holds the embedding model set when it reaches EMBEDDED, and Hibernate
 * keeps its timestamps.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import com.veldevel.ocp.core.constant.ai.KnowledgeStatus;
import com.veldevel.ocp.core.constant.ai.KnowledgeType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@Entity
@Table(name = "ai_knowledge")
public class KnowledgeEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    private Long componentId;

    private String version;

    /**
     * Stored by name and changed in bulk through KnowledgeRepository's two update methods.
     */
    @Enumerated(EnumType.STRING)
    private KnowledgeStatus status;

    /**
     * Knowledge made by the platform is system knowledge.
     */
    @Enumerated(EnumType.STRING)
    private KnowledgeType type = KnowledgeType.SYSTEM;

    /**
     * Written together with status EMBEDDED by updateKnowledgeStatusToEmbedded.
     */
    private Long embeddingModelId;

    @CreationTimestamp
    @Column(updatable = false)
    private OffsetDateTime createTs;

    @UpdateTimestamp
    private OffsetDateTime updateTs;
}
