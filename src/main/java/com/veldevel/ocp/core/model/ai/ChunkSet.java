/*
 * Pairs one document id with the chunk rows of that document.
 */
package com.veldevel.ocp.core.model.ai;

import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkEntity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The chunks of one document.
 */
@Data
@AllArgsConstructor
public class ChunkSet {

    private Long docId;

    private List<KnowledgeDocChunkEntity> chunks;
}
