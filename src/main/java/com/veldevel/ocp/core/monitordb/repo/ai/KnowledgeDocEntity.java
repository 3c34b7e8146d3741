/*
 * JPA row of ai_knowledge_doc: one document of a knowledge, its path, title and full content.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.ToString;

@Data
@Entity
@Table(name = "ai_knowledge_doc")
public class KnowledgeDocEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long knowledgeId;

    private String path;

    private String title;

    @ToString.Exclude
    private String content;

    /**
     * Null or a different model id makes listDocChunkByKnowledgeIdAndModelIdNot return this
     * document's chunks.
     */
    private Long embeddingModelId;
}
