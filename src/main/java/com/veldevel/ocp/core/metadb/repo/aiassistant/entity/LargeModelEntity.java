/*
 * JPA row of ai_large_model, holding one model of a provider with its type, status, system-model
 * standing and token limit. The provider is a many-to-one join on provider_id, eagerly loaded by
 * JPA default. Enums are stored by name, and Hibernate keeps both timestamps.
 */
package com.veldevel.ocp.core.metadb.repo.aiassistant.entity;

import com.veldevel.ocp.core.constant.ai.ModelStatus;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@Entity
@Table(name = "ai_large_model")
public class LargeModelEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Join column provider_id; LargeModelRepository reaches it as provider.id in its provider
     * queries.
     */
    @ManyToOne
    @JoinColumn(name = "provider_id")
    private LargeModelProviderEntity provider;

    private String name;

    /**
     * Stored by constant name, so renaming a ModelType constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ModelType type;

    @Enumerated(EnumType.STRING)
    private ModelStatus status;

    @Enumerated(EnumType.STRING)
    private SystemModelStatus systemModel;

    private Integer maxTokens;

    private Long ragModelId;

    /**
     * Filled by Hibernate on insert, and updatable false keeps later updates from rewriting it.
     */
    @CreationTimestamp
    @Column(updatable = false)
    private OffsetDateTime createTs;

    /**
     * Refreshed by Hibernate when an entity update is flushed; bulk queries such as
     * updateSystemModelStatus leave it unchanged.
     */
    @UpdateTimestamp
    private OffsetDateTime updateTs;
}
