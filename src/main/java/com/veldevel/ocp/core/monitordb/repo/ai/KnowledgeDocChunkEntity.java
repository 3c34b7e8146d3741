/*
 * JPA row of ai_knowledge_doc_chunk: one text chunk of a knowledge document with its embedding as
 * text; the vector searches skip rows whose embedding is null.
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
@Table(name = "ai_knowledge_doc_chunk")
public class KnowledgeDocChunkEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lets the searches filter by knowledge without joining the document table.
     */
    private Long knowledgeId;

    private Long docId;

    private String chunk;

    /**
     * The chunk's vector as the text of a float list, such as "[0.1, 0.2]".
     */
    @ToString.Exclude
    private String embedding;
}
