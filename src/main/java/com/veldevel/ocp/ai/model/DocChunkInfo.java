/*
 * A retrieved chunk's text with metadata pointing back to its document and knowledge.
 */
package com.veldevel.ocp.ai.model;

import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkEntity;

import lombok.Data;

@Data
public class DocChunkInfo {

    private String content;

    /**
     * Created eagerly so fromEntity can fill it through getMetadata without a null check.
     */
    private Metadata metadata = new Metadata();

    public static DocChunkInfo fromEntity(KnowledgeDocChunkEntity entity) {
        DocChunkInfo info = new DocChunkInfo();
        info.setContent(entity.getChunk());
        // docName is left null here; fromEntity sets only the two ids.
        info.getMetadata().setDocId(entity.getDocId());
        info.getMetadata().setKnowledgeId(entity.getKnowledgeId());
        return info;
    }

    @Data
    public static class Metadata {

        private Long docId;

        private Long knowledgeId;

        private String docName;
    }
}
