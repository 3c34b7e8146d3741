/*
 * Tests, against a live database and a knowledge folder on disk, how system knowledge documents
 * are uploaded, split into chunks, embedded with the system embedding model, found again by
 * full-text, vector and hybrid search, and downloaded. Every test runs setUp first, so each starts
 * with the upload finished and exactly one embedding and one rerank model marked as system models.
 * The tests share the knowledge rows, so a document one test adds stays for the tests after it,
 * and a test that changes a model's state puts it back in a finally block.
 */
package com.veldevel.ocp.ai.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.ai.AiAssistantKnowledgeService;
import com.veldevel.ocp.ai.dao.AiKnowledgeDaoManager;
import com.veldevel.ocp.ai.dao.AiModelDaoManager;
import com.veldevel.ocp.ai.internal.component.AiModelClientFactory;
import com.veldevel.ocp.ai.internal.component.DocumentSearchManager;
import com.veldevel.ocp.ai.internal.component.KnowledgeEmbedManager;
import com.veldevel.ocp.ai.internal.model.EmbeddKnowledgeResult;
import com.veldevel.ocp.ai.internal.model.HybridSearchDocRequest;
import com.veldevel.ocp.ai.internal.model.HybridSearchDocResult;
import com.veldevel.ocp.ai.model.DocChunkInfo;
import com.veldevel.ocp.ai.model.param.RetrieveDocQueryParam;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;

class AiAssistantKnowledgeServiceTest extends AiAssistantTestBase {

    /**
     * Both the interface and its implementation are injected, because retrieveDoc and
     * downloadKnowledgeDoc are called on the implementation directly.
     */
    @Autowired
    private AiAssistantKnowledgeService knowledgeService;

    @Autowired
    private AiAssistantKnowledgeServiceImpl knowledgeServiceImpl;

    @Autowired
    private DocumentSearchManager documentSearchManager;

    @Autowired
    private AiKnowledgeDaoManager knowledgeDaoManager;

    @Autowired
    private AiModelClientFactory modelClientFactory;

    @Autowired
    private LockManager lockManager;

    @Autowired
    private KnowledgeEmbedManager knowledgeEmbedManager;

    @Autowired
    private AiModelDaoManager modelDaoManager;

    /**
     * Id of the built-in model named text-embedding-v4, set in setUp and compared with the
     * embedding_model_id columns.
     */
    private Long embeddingModelId;

    @BeforeEach
    void setUp() {
        Map<String, com.veldevel.ocp.ai.model.LargeModel> models = builtInModels();
        embeddingModelId = models.get("text-embedding-v4").getId();
        awaitKnowledgeUploaded();
        // First demotes every non-LLM model, then promotes only the built-in embedding and rerank
        // models, so a custom embedding model left by another test cannot stay a system model; LLM
        // rows are not touched.
        jdbcTemplate.update("UPDATE ai_large_model SET system_model = 'NON_SYSTEM_MODEL' WHERE type <> 'LLM'");
        jdbcTemplate.update("UPDATE ai_large_model SET system_model = 'SYSTEM_MODEL' WHERE id IN (?, ?)",
                embeddingModelId, models.get("gte-rerank-v2").getId());
    }

    /**
     * Runs the start's upload and embedding with a new document on disk, and waits until it ends.
     */
    private void uploadAndEmbed(String newDocPath) throws IOException {
        writeDoc(KNOWLEDGE_ROOT, newDocPath, "# New " + newDocPath + "\nAdded while the program runs.\n");
        knowledgeService.uploadAndEmbedSystemKnowledgeDoc();
        // The document row can appear before its chunks are embedded, so this wait alone does not
        // prove the embedding has finished.
        await(newDocPath + " uploaded", () -> count("SELECT count(*) FROM ai_knowledge_doc WHERE path = ?",
                newDocPath) == 1);
        // Runs an empty body under the lock named ai_assistant_upload_knowledge, so this returns
        // only once that lock can be taken, after the running upload has let go of it.
        lockManager.executeWhileLocked("ai_assistant_upload_knowledge", 120, 120, () -> { });
    }

    /**
     * queryForObject throws if no row or more than one row has this path, so a missing document
     * fails the test here.
     */
    private Long docId(String path) {
        return jdbcTemplate.queryForObject("SELECT id FROM ai_knowledge_doc WHERE path = ?", Long.class, path);
    }

    @Test
    void startEmbedsEveryChunkOnceWithTheSystemModel() throws IOException {
        uploadAndEmbed("database_V4.3/embed-1.md");

        // IS DISTINCT FROM also counts rows whose model id is NULL, so all three counts reach zero
        // only if every chunk, document and knowledge row was embedded with the system model.
        assertThat(count("SELECT count(*) FROM ai_knowledge_doc_chunk WHERE embedding IS NULL")).isZero();
        assertThat(count("SELECT count(*) FROM ai_knowledge_doc WHERE embedding_model_id IS DISTINCT FROM ?",
                embeddingModelId)).isZero();
        assertThat(count("SELECT count(*) FROM ai_knowledge WHERE status <> 'EMBEDDED'"
                + " OR embedding_model_id IS DISTINCT FROM ?", embeddingModelId)).isZero();
        String vector = jdbcTemplate.queryForObject("SELECT embedding FROM ai_knowledge_doc_chunk LIMIT 1",
                String.class);
        // The vector is read back as comma-separated text, so the number of parts equals the
        // vector's dimension count.
        assertThat(vector.split(",")).hasSize(OcpConstant.CHUNK_VECTOR_DIMENSIONS);

        // Marks the chunks of backup.md with a value no real embedding has; if the next run
        // embedded them again, the marker would be gone.
        jdbcTemplate.update("UPDATE ai_knowledge_doc_chunk SET embedding = '[7]' WHERE doc_id = ?",
                docId("database_V4.3/backup.md"));
        uploadAndEmbed("database_V4.3/embed-2.md");
        // Two rows means both chunks of backup.md kept the marker while the new document was still
        // embedded.
        assertThat(count("SELECT count(*) FROM ai_knowledge_doc_chunk WHERE embedding = '[7]'")).isEqualTo(2);
        assertThat(count("SELECT count(*) FROM ai_knowledge_doc_chunk WHERE embedding IS NULL")).isZero();
    }

    @Test
    void anInterruptedEmbeddingLeavesTheKnowledgeUnembeddedAndTheThreadInterrupted() {
        // Clearing the model id and setting NOT_EMBEDDED makes proxy_V4.2 look like knowledge that
        // was never embedded.
        jdbcTemplate.update("UPDATE ai_knowledge_doc SET embedding_model_id = NULL WHERE knowledge_id ="
                + " (SELECT id FROM ai_knowledge WHERE name = 'proxy_V4.2')");
        jdbcTemplate.update("UPDATE ai_knowledge SET status = 'NOT_EMBEDDED' WHERE name = 'proxy_V4.2'");
        LargeModelEntity model = modelDaoManager.nullSafeGetModelById(embeddingModelId);
        List<KnowledgeEntity> proxy = knowledgeDaoManager.listSystemKnowledge().stream()
                .filter(knowledge -> knowledge.getName().equals("proxy_V4.2")).toList();

        // The interrupt flag is set before the call, so the embedding meets an already interrupted
        // thread.
        Thread.currentThread().interrupt();
        EmbeddKnowledgeResult result = knowledgeEmbedManager.embeddingKnowledge(model, proxy);

        // Thread.interrupted also clears the flag, so the retry below runs on a thread that is no
        // longer interrupted and can succeed.
        assertThat(Thread.interrupted()).isTrue();
        assertThat(result.getFailedKnowledgeList()).containsExactly("proxy_V4.2");
        assertThat(jdbcTemplate.queryForObject("SELECT status FROM ai_knowledge WHERE name = 'proxy_V4.2'",
                String.class)).isEqualTo("NOT_EMBEDDED");
        assertThat(knowledgeEmbedManager.embeddingKnowledge(model, proxy).isSuccess()).isTrue();
    }

    @Test
    void embeddingIsSkippedWhileAnEmbeddingModelIsBeingSet() throws IOException {
        // While the embedding model is marked SETTING_AS_SYSTEM_MODEL the new document is uploaded
        // but its one chunk keeps a NULL embedding; the finally block restores SYSTEM_MODEL for
        // the tests that follow.
        jdbcTemplate.update("UPDATE ai_large_model SET system_model = 'SETTING_AS_SYSTEM_MODEL' WHERE id = ?",
                embeddingModelId);
        try {
            uploadAndEmbed("database_V4.3/skip.md");
            assertThat(count("SELECT count(*) FROM ai_knowledge_doc_chunk WHERE doc_id = ? AND embedding IS NULL",
                    docId("database_V4.3/skip.md"))).isOne();
        } finally {
            jdbcTemplate.update("UPDATE ai_large_model SET system_model = 'SYSTEM_MODEL' WHERE id = ?",
                    embeddingModelId);
        }
    }

    @Test
    void uploadResumesAnInterruptedFolderFirstAndNeverRereadsAStoredDocument() throws IOException {
        Long proxyDocId = docId("proxy_V4.2/routing.md");
        String storedBackup = jdbcTemplate.queryForObject("SELECT content FROM ai_knowledge_doc WHERE path = ?",
                String.class, "database_V4.3/backup.md");
        // Removing the proxy document and its chunks and flagging the knowledge UPLOADING leaves
        // it as an upload that was cut off.
        jdbcTemplate.update("DELETE FROM ai_knowledge_doc_chunk WHERE doc_id = ?", proxyDocId);
        jdbcTemplate.update("DELETE FROM ai_knowledge_doc WHERE id = ?", proxyDocId);
        jdbcTemplate.update("UPDATE ai_knowledge SET status = 'UPLOADING' WHERE name = 'proxy_V4.2'");
        // The file on disk now differs from the stored content, which lets the last assertion show
        // the stored document was not read again.
        writeDoc(KNOWLEDGE_ROOT, "database_V4.3/backup.md", "# Changed on disk\nNot read again.\n");

        uploadAndEmbed("database_V4.3/resume.md");

        // Ids grow in insert order here, so the re-uploaded proxy document must have been written
        // before the new database document.
        assertThat(docId("proxy_V4.2/routing.md")).isLessThan(docId("database_V4.3/resume.md"));
        assertThat(count("SELECT count(*) FROM ai_knowledge_doc WHERE path LIKE 'proxy_V4.2/%'")).isOne();
        assertThat(jdbcTemplate.queryForObject("SELECT status FROM ai_knowledge WHERE name = 'proxy_V4.2'",
                String.class)).isEqualTo("EMBEDDED");
        assertThat(jdbcTemplate.queryForObject("SELECT content FROM ai_knowledge_doc WHERE path = ?", String.class,
                "database_V4.3/backup.md")).isEqualTo(storedBackup);
    }

    @Test
    void retrieveDocGivesOneFullTextHitPerDocumentNamedByItsTitle() {
        List<DocChunkInfo> hits = knowledgeServiceImpl.retrieveDoc(query("backup memstore")).getDocuments();

        // Hits are named by each document's heading rather than its path, and no title appears
        // twice, so each document gives at most one hit.
        assertThat(hits).extracting(hit -> hit.getMetadata().getDocName())
                .contains("Backup and recovery", "Memory tuning").doesNotHaveDuplicates();
        // A query that matches no text gives an empty list, not an error.
        assertThat(knowledgeServiceImpl.retrieveDoc(query("nothing matches zyxwvut")).getDocuments()).isEmpty();
    }

    private static RetrieveDocQueryParam query(String content) {
        RetrieveDocQueryParam param = new RetrieveDocQueryParam();
        param.setContent(content);
        return param;
    }

    @Test
    void downloadKnowledgeDocGivesTheStoredMarkdownNamedByItsTitle() throws IOException {
        Long docId = docId("database_V4.3/sub/memory.md");
        Resource resource = knowledgeServiceImpl.downloadKnowledgeDoc(1L, docId);

        // The resource description carries the title in brackets, and the body is the stored
        // markdown starting with its heading.
        assertThat(resource.getDescription()).contains("[Memory tuning]");
        assertThat(resource.getContentAsString(StandardCharsets.UTF_8)).startsWith("# Memory tuning\nThe memstore");
        // An id with no document row gives NotFoundException.
        assertThatThrownBy(() -> knowledgeServiceImpl.downloadKnowledgeDoc(1L, -1L))
                .isInstanceOf(NotFoundException.class);
    }

    @Test
    void hybridSearchFindsNearestChunksOfTheKnowledgeThenRanksThem() throws IOException {
        uploadAndEmbed("database_V4.3/hybrid.md");
        Long databaseId = jdbcTemplate.queryForObject("SELECT id FROM ai_knowledge WHERE name = 'database_V4.3'",
                Long.class);
        String query = "memstore limit memory freeze";

        String vector = modelClientFactory.tryCreateSystemEmbedder().embed(query,
                OcpConstant.CHUNK_VECTOR_DIMENSIONS);
        // Vector search limited to the database knowledge and to three results; the closest chunk
        // comes first.
        List<KnowledgeDocChunkEntity> nearest = knowledgeDaoManager.vectorSearch(List.of(databaseId), vector, 3);
        assertThat(nearest).hasSize(3).allMatch(chunk -> chunk.getKnowledgeId().equals(databaseId));
        assertThat(nearest.get(0).getChunk()).contains("memstore limit");

        HybridSearchDocRequest request = new HybridSearchDocRequest();
        request.setQuery(query);
        request.setKnowledgeIdList(List.of(databaseId));
        HybridSearchDocResult result = documentSearchManager.hybridSearch(request);

        // Hybrid search must put the memory chunk first and give each referenced document once,
        // with a positive token count.
        assertThat(result.getDocuments().get(0)).contains("memstore limit");
        assertThat(result.getReferenceDocIds().get(0)).isEqualTo(docId("database_V4.3/sub/memory.md"));
        assertThat(result.getReferenceDocIds()).doesNotHaveDuplicates();
        assertThat(result.getUsedTokens()).isPositive();

        // With only proxy_V4.2 searched, every reference must be its single document.
        request.setKnowledgeIdList(List.of(jdbcTemplate.queryForObject(
                "SELECT id FROM ai_knowledge WHERE name = 'proxy_V4.2'", Long.class)));
        assertThat(documentSearchManager.hybridSearch(request).getReferenceDocIds())
                .containsOnly(docId("proxy_V4.2/routing.md"));
    }
}
