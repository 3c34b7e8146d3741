/*
 * JPA row of ai_knowledge_component: a named component with a description, whose id
 * KnowledgeEntity.componentId holds.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "ai_knowledge_component")
public class KnowledgeComponentEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;
}
