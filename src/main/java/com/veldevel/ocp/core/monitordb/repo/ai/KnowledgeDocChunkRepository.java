package com.veldevel.ocp.core.monitordb.repo.ai;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Embeddings are kept as the text of a float list; the vector searches turn them into arrays and
 * order the chunks by their Euclidean distance to the query vector.
 */
public interface KnowledgeDocChunkRepository extends JpaRepository<KnowledgeDocChunkEntity, Long> {

    /**
     * The query vector, parsed once per search.
     */
    String QUERY_VECTOR = "WITH query_vector AS MATERIALIZED (SELECT x, i"
            + " FROM unnest(CAST(string_to_array(btrim(:vector, '[]'), ',') AS float8[])) WITH ORDINALITY AS b(x, i)) ";

    String DISTANCE = "(SELECT sum((a.x - q.x) * (a.x - q.x))"
            + " FROM unnest(CAST(string_to_array(btrim(c.embedding, '[]'), ',') AS float8[]))"
            + " WITH ORDINALITY AS a(x, i) JOIN query_vector q ON a.i = q.i)";

    /**
     * Chunks of the knowledge whose document is not yet embedded with the model.
     */
    @Query("select c from KnowledgeDocChunkEntity c, KnowledgeDocEntity d where c.docId = d.id"
            + " and c.knowledgeId = :knowledgeId and (d.embeddingModelId is null or d.embeddingModelId <> :modelId)")
    List<KnowledgeDocChunkEntity> listDocChunkByKnowledgeIdAndModelIdNot(@Param("knowledgeId") Long knowledgeId,
            @Param("modelId") Long modelId);

    @Query(value = QUERY_VECTOR + "SELECT c.* FROM ai_knowledge_doc_chunk c WHERE c.embedding IS NOT NULL"
            + " ORDER BY " + DISTANCE + ", c.id LIMIT :topK", nativeQuery = true)
    List<KnowledgeDocChunkEntity> vectorSearch(@Param("vector") String vector, @Param("topK") Integer topK);

    @Query(value = QUERY_VECTOR + "SELECT c.* FROM ai_knowledge_doc_chunk c WHERE c.embedding IS NOT NULL"
            + " AND c.knowledge_id IN (:knowledgeIds)"
            + " ORDER BY " + DISTANCE + ", c.id LIMIT :topK", nativeQuery = true)
    List<KnowledgeDocChunkEntity> vectorSearch(@Param("knowledgeIds") List<Long> knowledgeIds,
            @Param("vector") String vector, @Param("topK") Integer topK);

    /**
     * Chunks sharing any word with the query, best ranked first.
     */
    String FULLTEXT_MATCH = "SELECT c.* FROM ai_knowledge_doc_chunk c,"
            + " CAST(replace(CAST(plainto_tsquery('english', :query) AS text), '&', '|') AS tsquery) q"
            + " WHERE to_tsvector('english', c.chunk) @@ q";

    String FULLTEXT_ORDER = " ORDER BY ts_rank(to_tsvector('english', c.chunk), q) DESC, c.id LIMIT :topK";

    @Query(value = FULLTEXT_MATCH + FULLTEXT_ORDER, nativeQuery = true)
    List<KnowledgeDocChunkEntity> fulltextSearch(@Param("query") String query, @Param("topK") Integer topK);

    @Query(value = FULLTEXT_MATCH + " AND c.knowledge_id IN (:knowledgeIds)" + FULLTEXT_ORDER, nativeQuery = true)
    List<KnowledgeDocChunkEntity> fulltextSearch(@Param("knowledgeIds") List<Long> knowledgeIds,
            @Param("query") String query, @Param("topK") Integer topK);
}
