/*
 * Manages AI-assistant knowledge in three ways: it searches for document chunks and keeps one per
 * document name, it returns a stored document as a downloadable resource, and it runs a background
 * job that loads markdown files from a configured directory into system knowledge repositories and
 * then embeds them. The async entry point runs under a distributed lock. It uploads each top-level
 * subdirectory as one repository, putting repositories left in uploading status first, and embeds
 * only when no embedding model is currently being set as the system model. Each upload compares
 * the files on disk with the stored doc paths, splits the new files in parallel batches on the
 * executor, and saves each batch before starting the next. Along the way the repository status
 * moves from UPLOADING to NOT_EMBEDDED.
 */
package com.veldevel.ocp.ai.internal;

import com.veldevel.ocp.ai.AiAssistantKnowledgeService;
import com.veldevel.ocp.ai.dao.AiKnowledgeDaoManager;
import com.veldevel.ocp.ai.dao.AiModelDaoManager;
import com.veldevel.ocp.ai.internal.component.DocumentSearchManager;
import com.veldevel.ocp.ai.internal.component.KnowledgeEmbedManager;
import com.veldevel.ocp.ai.internal.model.FileType;
import com.veldevel.ocp.ai.internal.splitter.DocSplitter;
import com.veldevel.ocp.ai.internal.splitter.SplitConfig;
import com.veldevel.ocp.ai.model.DocChunkInfo;
import com.veldevel.ocp.ai.model.DocDetail;
import com.veldevel.ocp.ai.model.RetrieveDocResult;
import com.veldevel.ocp.ai.model.param.RetrieveDocQueryParam;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.constant.ai.KnowledgeStatus;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;
import com.veldevel.ocp.core.property.AiPropertyManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class AiAssistantKnowledgeServiceImpl implements AiAssistantKnowledgeService {

    private final AiPropertyManager aiPropertyManager;
    private final LockManager lockManager;
    private final AiModelDaoManager aiModelDaoManager;
    private final AiKnowledgeDaoManager aiKnowledgeDaoManager;
    private final KnowledgeEmbedManager knowledgeEmbedManager;
    private final DocumentSearchManager documentSearchManager;
    /**
     * Runs the split tasks; each batch submits at most the configured upload concurrency number of
     * tasks to it.
     */
    private final ThreadPoolTaskExecutor knowledgeDocSplitExecutor;

    /**
     * Every system upload and embedding run takes this one lock key, so runs on different nodes do
     * not overlap.
     */
    private static final String INIT_KNOWLEDGE_LOCK_KEY = "ai_assistant_upload_knowledge";

    /**
     * Keeps only the first chunk for each doc name, in search order, and removes later ones in
     * place through the iterator. For example, names A, B, A, C become A, B, C. The list returned
     * by the search must therefore support removal.
     */
    public RetrieveDocResult retrieveDoc(RetrieveDocQueryParam param) {
        List<DocChunkInfo> chunkInfos = this.documentSearchManager.documentSearch(param.getContent());
        Set<String> docNameSet = new HashSet<>();
        Iterator<DocChunkInfo> iterator = chunkInfos.iterator();
        while (iterator.hasNext()) {
            DocChunkInfo docChunkInfo = iterator.next();
            if (docNameSet.contains(docChunkInfo.getMetadata().getDocName())) {
                iterator.remove();
            }
            docNameSet.add(docChunkInfo.getMetadata().getDocName());
        }
        return new RetrieveDocResult(chunkInfos);
    }

    /**
     * The document is looked up by docId alone; knowledgeId is only logged. The content is encoded
     * as UTF-8, and the title becomes the resource description.
     */
    public Resource downloadKnowledgeDoc(Long knowledgeId, Long docId) {
        log.info("Downloading doc {} of knowledge repo {}", docId, knowledgeId);
        KnowledgeDocEntity docEntity = this.aiKnowledgeDaoManager.nullSafeGetKnowledgeDoc(docId);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(
                docEntity.getContent().getBytes(StandardCharsets.UTF_8));
        return new InputStreamResource(inputStream, docEntity.getTitle());
    }

    @Override
    @Async
    public void uploadAndEmbedSystemKnowledgeDoc() {
        // A failed upload is caught here, so embedding still runs over whatever documents were
        // already stored.
        this.lockManager.executeWhileLocked(INIT_KNOWLEDGE_LOCK_KEY, 10, 3600, () -> {
            try {
                this.uploadSystemKnowledge();
            } catch (Exception ex) {
                log.warn("Upload ai assistant system knowledge document failed", ex);
            }
            List<LargeModelEntity> futureEmbeddingModel = this.aiModelDaoManager.findAllByTypeAndSystemModel(
                    ModelType.EMBEDDING, SystemModelStatus.SETTING_AS_SYSTEM_MODEL);
            // While any embedding model is in SETTING_AS_SYSTEM_MODEL status, the upload stays
            // done but embedding is skipped.
            if (!futureEmbeddingModel.isEmpty()) {
                log.warn("Setting embedding model now, skip to embed documents");
                return;
            }
            LargeModelEntity embeddingModel = this.aiModelDaoManager.findSystemModel(ModelType.EMBEDDING);
            // Without a system embedding model, the uploaded documents stay in NOT_EMBEDDED
            // status.
            if (null != embeddingModel) {
                try {
                    List<KnowledgeEntity> allKnowledgeList = this.aiKnowledgeDaoManager.listSystemKnowledge();
                    this.knowledgeEmbedManager.embeddingKnowledge(embeddingModel, allKnowledgeList);
                } catch (Exception ex) {
                    log.warn("Embedding ai assistant system knowledge document failed", ex);
                }
            }
        });
    }

    private void uploadSystemKnowledge() throws Exception {
        String systemKnowledgePath = this.aiPropertyManager.getSystemKnowledgePath();
        log.info("System knowledge doc root path:{}", systemKnowledgePath);
        Path rootPath = Paths.get(systemKnowledgePath);
        List<Path> knowledgePaths;
        // Lists only direct children of the root; each subdirectory name becomes a repository
        // name. A missing root throws here and is caught by the caller.
        try (Stream<Path> pathStream = Files.list(rootPath)) {
            knowledgePaths = pathStream.filter(Files::isDirectory).toList();
        }
        List<String> knowledgeNames = knowledgePaths.stream()
            .map(path -> path.getFileName().toString())
            .collect(Collectors.toList());
        log.info("Current system knowledge repos:{}", knowledgeNames);
        List<KnowledgeEntity> savedKnowledgeList = this.aiKnowledgeDaoManager.listSystemKnowledge();
        for (KnowledgeEntity knowledge : savedKnowledgeList) {
            // Matches are moved to the front in saved order, so the last match ends up first.
            // Saved X and Y both uploading with dirs [A, X, Y] gives [X, A, Y], then [Y, X, A].
            if (knowledge.getStatus().isUploading() && knowledgeNames.contains(knowledge.getName())) {
                // upload knowledge left in uploading status first
                knowledgeNames.remove(knowledge.getName());
                knowledgeNames.add(0, knowledge.getName());
            }
        }
        long beginTime = System.currentTimeMillis();
        for (String knowledgeName : knowledgeNames) {
            try {
                // A failure in one repository is logged and the loop continues with the rest.
                this.uploadKnowledge0(rootPath, knowledgeName);
            } catch (Exception ex) {
                log.warn("Upload knowledge {} failed", knowledgeName, ex);
            }
        }
        log.info("Upload all system knowledge success, cost {} milliseconds",
                System.currentTimeMillis() - beginTime);
    }

    private void uploadKnowledge0(Path rootPath, String knowledgeName) throws Exception {
        log.info("Uploading system knowledge {}", knowledgeName);
        List<Path> docPaths;
        // Walks recursively and relativizes against the root, so a stored path keeps the
        // repository folder. For example, root/guide/a/b.md becomes guide/a/b.md, and that string
        // is what gets compared with the saved paths.
        try (Stream<Path> pathStream = Files.walk(rootPath.resolve(knowledgeName))) {
            docPaths = pathStream.filter(Files::isRegularFile)
                .filter(path -> FileType.fromFileName(path.toString()).equals(FileType.MARKDOWN))
                .map(rootPath::relativize)
                .toList();
        }
        KnowledgeEntity knowledge = this.aiKnowledgeDaoManager.getOrCreateSystemKnowledge(knowledgeName);
        Set<String> uploadedDocPaths =
                this.aiKnowledgeDaoManager.listDocPathByKnowledgeId(knowledge.getId());
        List<Path> absentDocPaths = docPaths.stream()
            .filter(path -> !uploadedDocPaths.contains(path.toString()))
            .toList();
        // With nothing new, the status is left as it was.
        if (absentDocPaths.isEmpty()) {
            log.info("Knowledge {} has no absent documents, just skip to upload", knowledgeName);
            return;
        }
        // If uploading throws, the status stays UPLOADING, so the next run handles this repository
        // first. Batches already saved are skipped then by the path comparison above.
        this.aiKnowledgeDaoManager.updateKnowledgeStatus(knowledge.getId(), KnowledgeStatus.UPLOADING);
        this.uploadKnowledgeDocs(knowledge, absentDocPaths);
        this.aiKnowledgeDaoManager.updateKnowledgeStatus(knowledge.getId(), KnowledgeStatus.NOT_EMBEDDED);
    }

    private void uploadKnowledgeDocs(KnowledgeEntity knowledge, List<Path> docPaths) throws Exception {
        log.info("Knowledge {} has {} docs will be uploaded", knowledge.getName(), docPaths.size());
        Path rootPath = Paths.get(this.aiPropertyManager.getSystemKnowledgePath());
        Integer timeoutSeconds = this.aiPropertyManager.getKnowledgeDocSplitTimeout();
        Integer concurrency = this.aiPropertyManager.getKnowledgeDocUploadConcurrency();
        SplitConfig splitConfig = new SplitConfig(this.aiPropertyManager.getKnowledgeDocMaxChunkSize());
        int index = 0;
        while (index < docPaths.size()) {
            // Slices the list into batches of the concurrency size: 7 docs with concurrency 3 give
            // [0,3), [3,6), [6,7). Concurrency must be at least 1; with 0 the batch is empty and
            // index never advances.
            List<Path> batchPaths = docPaths.subList(index, Math.min(index + concurrency, docPaths.size()));
            List<Future<DocDetail>> futures = new ArrayList<>();
            List<DocDetail> docDetails = new ArrayList<>();
            for (Path docPath : batchPaths) {
                futures.add(this.knowledgeDocSplitExecutor.submit(
                        () -> this.splitDoc(splitConfig, rootPath, docPath)));
            }
            for (Future<DocDetail> future : futures) {
                // Each future is awaited in turn for up to the timeout, so one batch can wait up
                // to size times the timeout. A timeout or split error leaves this method, and the
                // remaining batches are not processed.
                docDetails.add(future.get(timeoutSeconds, TimeUnit.SECONDS));
            }
            this.aiKnowledgeDaoManager.batchCreateKnowledgeDocs(knowledge.getId(), docDetails);
            index += batchPaths.size();
            // Integer division truncates, so 6 of 7 docs logs 85%.
            log.info("Upload knowledge {} progress: {}%",
                    knowledge.getName(), index * 100 / docPaths.size());
        }
        log.info("Upload knowledge {} finish", knowledge.getName());
    }

    private DocDetail splitDoc(SplitConfig config, Path rootPath, Path docPath) {
        // IOException is rethrown unchecked so the retry helper sees the attempt as failed and can
        // try again.
        return Retry.executeUntilSuccessWithLimit(() -> {
            Path absolutePath = rootPath.resolve(docPath);
            DocSplitter splitter = FileType.MARKDOWN.getSplitter();
            try (FileInputStream fileInputStream = new FileInputStream(absolutePath.toFile())) {
                DocDetail detail = splitter.split(fileInputStream, config);
                // When the splitter finds no title, the file name is used instead.
                if (null == detail.getTitle()) {
                    detail.setTitle(absolutePath.getFileName().toString());
                }
                // The relative path is stored so that later runs can match it against the files on
                // disk.
                detail.setDocPath(docPath);
                return detail;
            } catch (IOException ex) {
                log.warn("Failed to split doc:{}", absolutePath, ex);
                throw new RuntimeException(ex);
            }
        }, null, 0, 2);
    }
}
