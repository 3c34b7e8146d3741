/*
 * Shared base for the assistant integration tests. When the class loads, the static KNOWLEDGE_ROOT
 * initializer drops and recreates the public schema of the ocp_ai_test database and writes a
 * temporary knowledge folder. The DynamicPropertySource then points system-knowledge-path at that
 * folder before the Spring context starts. Subclasses share this configuration, so state such as
 * system models and properties carries over between tests. Helpers sign in users, poll conditions
 * for up to 60 seconds, create built-in or custom models, and set system models only after the
 * knowledge upload has finished.
 */
package com.veldevel.ocp.ai.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.ai.AiAssistantModelService;
import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.param.CreateLargeModelParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.ai.model.param.SetSystemModelParam;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the whole program once for all tests, on an emptied test database, the model services
 * stand-in, and a system knowledge folder made here.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class AiAssistantTestBase {

    /**
     * Must match the QWen key in the base-url property path read into standInBaseUrl.
     */
    protected static final String BUILT_IN_PROVIDER = "QWen";

    /**
     * A static initializer, so the schema is reset and the folder written at class load, before
     * the context reads its properties.
     */
    protected static final Path KNOWLEDGE_ROOT = createKnowledgeRoot();

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected AiAssistantModelService modelService;

    /**
     * The base URL configured for the built-in QWen provider. Custom models reuse it so that they
     * call the same endpoint.
     */
    @Value("${ocp.ai.assistant.built-in-provider-config.providers.QWen.base-url}")
    protected String standInBaseUrl;

    @DynamicPropertySource
    static void knowledgePath(DynamicPropertyRegistry registry) {
        // The supplier is read when the context is built, by which time KNOWLEDGE_ROOT is already
        // set.
        registry.add("ocp.ai.assistant.system-knowledge-path", KNOWLEDGE_ROOT::toString);
    }

    private static Path createKnowledgeRoot() {
        // Host and port come from OCP_DB_HOST and OCP_DB_PORT, defaulting to localhost and 5432.
        // The database name and credentials are fixed.
        String url = "jdbc:postgresql://" + System.getenv().getOrDefault("OCP_DB_HOST", "localhost") + ":"
                + System.getenv().getOrDefault("OCP_DB_PORT", "5432") + "/ocp_ai_test";
        try (Connection connection = DriverManager.getConnection(url, "ocp", "ocp")) {
            // CASCADE removes every table in the schema, so each run starts from an empty
            // database.
            connection.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        try {
            Path root = Files.createTempDirectory("ocp-knowledge");
            // backup.md has two second-level sections, which give two chunks. sub/memory.md covers
            // nested folders, and notes.txt is not markdown. badname has no version, and
            // unknown_V1.0 is a component the start test expects to be skipped.
            writeDoc(root, "database_V4.3/backup.md", """
                    # Backup and recovery
                    ## Full backup
                    A full backup copies every data file of the cluster to the backup destination.
                    ## Log archive
                    Log archiving keeps the redo logs between backups for point in time restore.
                    """);
            writeDoc(root, "database_V4.3/sub/memory.md", """
                    # Memory tuning
                    The memstore limit caps the memory that writes may hold before a freeze starts.
                    """);
            writeDoc(root, "database_V4.3/notes.txt", "not a markdown file");
            writeDoc(root, "proxy_V4.2/routing.md", """
                    # Proxy routing
                    The proxy route table sends each statement to the leader of its partition.
                    """);
            writeDoc(root, "badname/skipped.md", "# Skipped\nA folder whose name has no version.\n");
            writeDoc(root, "unknown_V1.0/skipped.md", "# Skipped\nA folder of an unknown component.\n");
            return root;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Creates any missing parent folders first. writeString uses UTF-8 and overwrites an existing
     * file.
     */
    protected static void writeDoc(Path root, String relativePath, String content) throws IOException {
        Path path = root.resolve(relativePath);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    protected static void signIn(long userId) {
        // The principal is the user id as text, with no credentials.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(String.valueOf(userId),
                null));
    }

    /**
     * Checks the condition before the deadline, so a condition that becomes true on the last poll
     * still passes. Otherwise it polls every 100 ms and fails with "waiting for" plus the
     * description after 60 seconds.
     */
    protected static void await(String what, BooleanSupplier condition) {
        Instant deadline = Instant.now().plus(Duration.ofSeconds(60));
        while (!condition.getAsBoolean()) {
            assertThat(Instant.now()).as("waiting for " + what).isBefore(deadline);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // An interrupt is turned into an unchecked exception so the helper needs no throws
                // clause.
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * The built-in provider's models, created once.
     */
    protected Map<String, LargeModel> builtInModels() {
        List<LargeModel> models = modelService.listLargeModels(new QueryLargeModelParam()).stream()
                .filter(model -> model.getProvider().getBuiltIn()).toList();
        // When no built-in model exists yet, it creates them through the QWen provider.
        // createLargeModel returns every model it created.
        if (models.isEmpty()) {
            CreateLargeModelParam param = new CreateLargeModelParam();
            param.setProviderName(BUILT_IN_PROVIDER);
            param.setBuiltIn(true);
            param.setApiKey("built-in-key");
            models = modelService.createLargeModel(param);
        }
        // Keyed by model name. toMap throws IllegalStateException if two models share a name.
        return models.stream().collect(Collectors.toMap(LargeModel::getName, model -> model));
    }

    /**
     * A custom model on the stand-in, on a new provider named after the key when providerId is null.
     */
    protected LargeModel createCustomModel(Long providerId, String apiKey, ModelType type, String name) {
        CreateLargeModelParam param = new CreateLargeModelParam();
        param.setProviderId(providerId);
        // Naming the provider after the key means each random key gets its own provider when
        // providerId is null.
        param.setProviderName("Custom " + apiKey);
        param.setBuiltIn(false);
        param.setBaseUrl(standInBaseUrl);
        param.setApiKey(apiKey);
        param.setType(type);
        param.setName(name);
        // Only the first created model is returned.
        return modelService.createLargeModel(param).get(0);
    }

    /**
     * Sets the system models of each type (null keeps, 0 cancels) and waits for the task.
     */
    protected TaskInstance setSystemModels(Long llmModelId, Long embeddingModelId, Long rerankModelId) {
        awaitKnowledgeUploaded();
        SetSystemModelParam param = new SetSystemModelParam();
        param.setLlmModelId(llmModelId);
        param.setEmbeddingModelId(embeddingModelId);
        param.setRerankModelId(rerankModelId);
        TaskInstance task = modelService.setSystemModels(param);
        // The loop ends only when the returned instance reports SUCCESSFUL or FAILED. Either one
        // ends the wait, so callers that care about success must check the status themselves.
        await("system model task", () -> task.getStatus() == TaskInstance.Status.SUCCESSFUL
                || task.getStatus() == TaskInstance.Status.FAILED);
        return task;
    }

    protected void awaitKnowledgeUploaded() {
        await("knowledge uploaded", () -> count("SELECT count(*) FROM ai_knowledge WHERE status = 'UPLOADING'") == 0);
    }

    /**
     * Returns the first column of a single-row query as a Long. The tests also use it to read
     * model ids.
     */
    protected Long count(String sql, Object... args) {
        return jdbcTemplate.queryForObject(sql, Long.class, args);
    }
}
