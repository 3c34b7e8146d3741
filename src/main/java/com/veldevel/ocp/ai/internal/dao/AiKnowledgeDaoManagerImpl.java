/*
 * Stores and queries AI knowledge bases, their documents and text chunks, and runs vector and
 * full-text searches over the chunks. Spring Data repositories handle entity reads and writes. A
 * monitor JdbcTemplate and a programmatic TransactionTemplate write chunk embeddings in batches.
 * The write methods fit together as follows: getOrCreateSystemKnowledge yields a knowledge row in
 * UPLOADING status, and batchCreateKnowledgeDocs attaches documents and chunks with no embedding
 * set. batchUpdateDocAndChunks then fills in the embeddings per document, and
 * updateKnowledgeStatusEmbeded records the embedding model on the knowledge.
 */
package com.veldevel.ocp.ai.internal.dao;

import com.google.common.collect.Sets;
import com.veldevel.ocp.ai.dao.AiKnowledgeDaoManager;
import com.veldevel.ocp.ai.model.DocDetail;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.constant.ai.KnowledgeStatus;
import com.veldevel.ocp.core.constant.ai.KnowledgeType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.ai.ChunkSet;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeComponentEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeComponentRepository;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkRepository;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocRepository;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeRepository;
import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class AiKnowledgeDaoManagerImpl implements AiKnowledgeDaoManager {

    /**
     * Positional parameters are the embedding first and the chunk id second, so the argument
     * arrays built in batchUpdateDocAndChunks must keep that order.
     */
    private static final String UPDATE_CHUNK_EMBEDDING = "UPDATE ai_knowledge_doc_chunk SET embedding = ? WHERE id = ?";

    @Autowired
    private KnowledgeRepository knowledgeRepository;

    @Autowired
    private KnowledgeDocRepository knowledgeDocRepository;

    @Autowired
    private KnowledgeComponentRepository knowledgeComponentRepository;

    @Autowired
    private KnowledgeDocChunkRepository knowledgeDocChunkRepository;

    @Autowired
    private AiPropertyManager aiPropertyManager;

    /**
     * This monitor-database JDBC template is used only for the raw batch embedding updates.
     */
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    /**
     * Wraps batchUpdateDocAndChunks in a transaction in code rather than by annotation. It is
     * built once in the constructor from the monitor transaction manager.
     */
    private final TransactionTemplate transactionTemplate;

    public AiKnowledgeDaoManagerImpl(
            @Qualifier("monitorTransactionManager") PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    @Override
    public List<KnowledgeEntity> listSystemKnowledge() {
        return knowledgeRepository.findAllByTypeEquals(KnowledgeType.SYSTEM);
    }

    /**
     * Uses the same lookup that getOrCreateSystemKnowledge relies on, where a missing name comes
     * back as null.
     */
    public KnowledgeEntity findKnowledgeByName(String knowledgeName) {
        return knowledgeRepository.findByName(knowledgeName);
    }

    @Override
    @Transactional(transactionManager = "monitorTransactionManager", rollbackFor = Exception.class)
    public KnowledgeEntity getOrCreateSystemKnowledge(String knowledgeName) {
        // The full name is looked up first, and it is parsed only when no row exists. An existing
        // knowledge is returned without its name being checked against the component/version
        // format.
        KnowledgeEntity knowledge = knowledgeRepository.findByName(knowledgeName);
        if (knowledge == null) {
            knowledge = new KnowledgeEntity();
            knowledge.setName(knowledgeName);
            knowledge.setDescription("System knowledge " + knowledgeName);
            // For example, "Foo_V2" gives component "Foo" and version "2". The component row must
            // already exist; otherwise require raises the component-not-exists error and the
            // transaction rolls back.
            Pair<String, String> componentAndVersion = componentAndVersion(knowledgeName);
            KnowledgeComponentEntity component = knowledgeComponentRepository.findByName(componentAndVersion.getLeft());
            ExceptionUtils.require(component != null, ErrorCodes.AI_ASSISTANT_KNOWLEDGE_COMPONENT_NOT_EXISTS,
                    componentAndVersion.getLeft());
            knowledge.setComponentId(component.getId());
            knowledge.setVersion(componentAndVersion.getRight());
            knowledge.setStatus(KnowledgeStatus.UPLOADING);
            log.info("Create new knowledge entity:{}", knowledge);
            // saveAndFlush returns the persisted instance with its generated id, which callers
            // then use as the knowledgeId for documents.
            knowledge = knowledgeRepository.saveAndFlush(knowledge);
        }
        return knowledge;
    }

    @Override
    public Set<String> listDocPathByKnowledgeId(Long knowledgeId) {
        // Wrapped in a HashSet, so duplicate paths collapse and membership tests are constant
        // time.
        return Sets.newHashSet(knowledgeDocRepository.listAllPathByKnowledgeId(knowledgeId));
    }

    @Override
    public List<KnowledgeDocEntity> listKnowledgeDocsByIds(Collection<Long> docIdList) {
        return knowledgeDocRepository.findAllByIdIn(docIdList);
    }

    @Override
    @Transactional(transactionManager = "monitorTransactionManager", rollbackFor = Exception.class)
    public List<KnowledgeDocEntity> batchCreateKnowledgeDocs(Long knowledgeId, List<DocDetail> docDetails) {
        log.info("Batch create knowledge docs, size:{}", docDetails.size());
        // Documents are saved and flushed first so their generated ids exist before the chunk rows
        // that reference docId are built.
        List<KnowledgeDocEntity> docEntities =
                docDetails.stream().map(detail -> mapToEntity(knowledgeId, detail)).toList();
        docEntities = knowledgeDocRepository.saveAllAndFlush(docEntities);
        // Maps each stored path string back to its new id. Collectors.toMap throws
        // IllegalStateException if two details share a path, which rolls back the whole batch.
        Map<String, Long> pathToDoc = docEntities.stream()
                .collect(Collectors.toMap(KnowledgeDocEntity::getPath, KnowledgeDocEntity::getId));
        List<KnowledgeDocChunkEntity> chunkEntities = docDetails.stream()
                .flatMap(docDetail -> {
                    // The key uses the same docPath.toString() form that mapToEntity stored, so
                    // each chunk receives its own document's id.
                    Long docId = pathToDoc.get(docDetail.getDocPath().toString());
                    return buildChunks(knowledgeId, docId, docDetail.getChunks()).stream();
                }).toList();
        // Example: 250 chunks with a batch size of 100 are saved as 100, 100 and 50. The logged
        // total is (250 + 99) / 100 = 3, a ceiling division. All batches share one transaction, so
        // a failure in any of them also undoes the saved documents.
        int batchSize = aiPropertyManager.getKnowledgeDocChunkSaveBatchSize();
        for (int i = 0; i < chunkEntities.size(); i += batchSize) {
            List<KnowledgeDocChunkEntity> batch = chunkEntities.subList(i, Math.min(i + batchSize, chunkEntities.size()));
            knowledgeDocChunkRepository.saveAllAndFlush(batch);
            log.debug("Saved chunk batch {}/{}, batchSize:{}",
                    i / batchSize + 1, (chunkEntities.size() + batchSize - 1) / batchSize, batch.size());
        }
        log.info("Batch create knowledge docs success, total chunks:{}", chunkEntities.size());
        return docEntities;
    }

    @Override
    @Transactional(transactionManager = "monitorTransactionManager", rollbackFor = Exception.class)
    public void updateKnowledgeStatus(Long knowledgeId, KnowledgeStatus status) {
        log.info("Update knowledge {} status to {}", knowledgeId, status);
        knowledgeRepository.updateKnowledgeStatus(knowledgeId, status);
    }

    public List<KnowledgeEntity> listSystemKnowledgeByStatusIn(List<KnowledgeStatus> statusList) {
        return knowledgeRepository.findAllByTypeEqualsAndStatusIn(KnowledgeType.SYSTEM, statusList);
    }

    @Override
    public List<KnowledgeDocChunkEntity> listDocChunkByKnowledgeIdAndModelIdNot(Long knowledgeId, Long modelId) {
        return knowledgeDocChunkRepository.listDocChunkByKnowledgeIdAndModelIdNot(knowledgeId, modelId);
    }

    @Override
    public List<KnowledgeEntity> listAllKnowledge() {
        return knowledgeRepository.findAll();
    }

    @Override
    public List<KnowledgeComponentEntity> listAllComponents() {
        return knowledgeComponentRepository.findAll();
    }

    @Override
    public void batchUpdateDocAndChunks(Long embeddingModelId, List<ChunkSet> chunkSets) {
        // Document and chunk updates run in one transaction, so a runtime exception rolls back the
        // model id change together with any chunk batches already sent.
        transactionTemplate.executeWithoutResult((status) -> {
            List<Long> docIdList = chunkSets.stream().map(ChunkSet::getDocId).toList();
            log.debug("Update doc model id to {}, docs size:{}", embeddingModelId, docIdList.size());
            // Every document in the sets is stamped with the embedding model before its chunks'
            // embeddings are written; both commit or neither does.
            knowledgeDocRepository.batchUpdateDocEmbeddingModelId(docIdList, embeddingModelId);
            // Flattens all sets into one list of [embedding, id] pairs, so batches can span
            // document boundaries.
            List<Object[]> chunkArgs = chunkSets.stream()
                    .flatMap(set -> set.getChunks().stream())
                    .map(chunk -> new Object[] {
                            chunk.getEmbedding(),
                            chunk.getId()
                    })
                    .toList();
            int totalChunks = chunkArgs.size();
            log.debug("Batch update doc chunks, total chunks size: {}", totalChunks);
            int batchSize = aiPropertyManager.getUpdateChunkEmbeddingBatchSize();
            // Ceiling division: 7 chunks with a batch size of 3 gives 3 batches covering [0,3),
            // [3,6) and [6,7). An empty chunk list gives 0 batches and no JDBC calls.
            int batches = (totalChunks + batchSize - 1) / batchSize;
            for (int i = 0; i < batches; i++) {
                int fromIndex = i * batchSize;
                int toIndex = Math.min(fromIndex + batchSize, totalChunks);
                List<Object[]> batchArgs = chunkArgs.subList(fromIndex, toIndex);
                log.debug("Update chunk embedding batch {}/{}, size: {}", i + 1, batches, batchArgs.size());
                jdbcTemplate.batchUpdate(UPDATE_CHUNK_EMBEDDING, batchArgs);
            }
            log.debug("Batch update doc chunks completed, total updated: {}", totalChunks);
        });
    }

    @Override
    @Transactional(transactionManager = "monitorTransactionManager", rollbackFor = Exception.class)
    public void updateKnowledgeStatusEmbeded(Long knowledgeId, Long embeddingModelId) {
        log.info("Update knowledge {} status to embedded, embeddingModelId to {}",
                knowledgeId, embeddingModelId);
        // A single repository update sets the status to embedded and stores the model id together.
        knowledgeRepository.updateKnowledgeStatusToEmbedded(knowledgeId, embeddingModelId);
    }

    @Override
    public KnowledgeDocEntity nullSafeGetKnowledgeDoc(Long docId) {
        // Throws NotFoundException carrying the entity class and id when the document is absent,
        // instead of returning null.
        return knowledgeDocRepository.findById(docId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, KnowledgeDocEntity.class, docId));
    }

    @Override
    public List<KnowledgeDocEntity> listDocumentsByIdIn(Collection<Long> docIds) {
        return knowledgeDocRepository.findAllByIdIn(docIds);
    }

    @Override
    public List<KnowledgeDocChunkEntity> vectorSearch(List<Long> knowledgeIds, String vector, Integer topK) {
        // A null id list means the search runs across all knowledge. An empty list is not treated
        // the same way; it goes to the scoped query as is.
        if (knowledgeIds == null) {
            return knowledgeDocChunkRepository.vectorSearch(vector, topK);
        }
        return knowledgeDocChunkRepository.vectorSearch(knowledgeIds, vector, topK);
    }

    @Override
    public List<KnowledgeDocChunkEntity> fulltextSearch(String query, Integer topK) {
        return knowledgeDocChunkRepository.fulltextSearch(query, topK);
    }

    @Override
    public List<KnowledgeDocChunkEntity> fulltextSearch(List<Long> knowledgeIds, String query, Integer topK) {
        // Same null rule as vectorSearch: null searches all knowledge, while a non-null list, even
        // an empty one, scopes the query.
        if (knowledgeIds == null) {
            return knowledgeDocChunkRepository.fulltextSearch(query, topK);
        }
        return knowledgeDocChunkRepository.fulltextSearch(knowledgeIds, query, topK);
    }

    /**
     * Builds an unsaved document row. The path is stored as docPath.toString(), the key
     * batchCreateKnowledgeDocs later uses to find the saved id.
     */
    private KnowledgeDocEntity mapToEntity(Long knowledgeId, DocDetail docDetail) {
        KnowledgeDocEntity doc = new KnowledgeDocEntity();
        doc.setContent(docDetail.getContent());
        doc.setKnowledgeId(knowledgeId);
        doc.setPath(docDetail.getDocPath().toString());
        doc.setTitle(docDetail.getTitle());
        return doc;
    }

    /**
     * Creates one unsaved chunk entity per string, keeping input order. The embedding is left
     * unset for batchUpdateDocAndChunks to fill.
     */
    private List<KnowledgeDocChunkEntity> buildChunks(Long knowledgeId, Long docId, List<String> chunks) {
        return chunks.stream().map(chunk -> {
            KnowledgeDocChunkEntity chunkEntity = new KnowledgeDocChunkEntity();
            chunkEntity.setChunk(chunk);
            chunkEntity.setKnowledgeId(knowledgeId);
            chunkEntity.setDocId(docId);
            return chunkEntity;
        }).toList();
    }

    // System knowledge names have the form <component>_V<version>
    private Pair<String, String> componentAndVersion(String knowledgeName) {
        // Names with zero or several "_V" separators fail the length check. For example, "A_V1_V2"
        // splits into three parts, and "Foo_V" yields only ["Foo"] because split drops trailing
        // empty strings.
        String[] componentAndVersion = knowledgeName.split("_V");
        ExceptionUtils.require(componentAndVersion.length == 2, ErrorCodes.AI_ASSISTANT_SYSTEM_KNOWLEDGE_NAME_INVALID,
                knowledgeName);
        return Pair.of(componentAndVersion[0], componentAndVersion[1]);
    }
}
