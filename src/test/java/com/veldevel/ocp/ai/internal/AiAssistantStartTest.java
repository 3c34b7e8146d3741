/*
 * Checks the knowledge upload that runs at startup from the folder AiAssistantTestBase writes. It
 * waits until exactly two knowledge rows have left UPLOADING, then expects only database_V4.3 and
 * proxy_V4.2. Markdown files in subfolders are kept and the .txt file is left out. backup.md must
 * be split into one chunk per second-level section, each prefixed with its header chain.
 */
package com.veldevel.ocp.ai.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * At start the program uploads the system knowledge it finds under the configured path.
 */
class AiAssistantStartTest extends AiAssistantTestBase {

    @Test
    void startUploadsEveryValidKnowledgeFolder() {
        // The badname and unknown_V1.0 folders must produce no knowledge row, so the count settles
        // at exactly two.
        await("knowledge uploaded", () -> count("SELECT count(*) FROM ai_knowledge WHERE status <> 'UPLOADING'") == 2);

        assertThat(jdbcTemplate.queryForList("SELECT name FROM ai_knowledge ORDER BY name", String.class))
                .containsExactly("database_V4.3", "proxy_V4.2");
        assertThat(jdbcTemplate.queryForList("SELECT d.path FROM ai_knowledge_doc d JOIN ai_knowledge k"
                + " ON k.id = d.knowledge_id WHERE k.name = 'database_V4.3' ORDER BY d.path", String.class))
                .contains("database_V4.3/backup.md", "database_V4.3/sub/memory.md")
                .doesNotContain("database_V4.3/notes.txt");
        List<String> chunks = jdbcTemplate.queryForList("SELECT c.chunk FROM ai_knowledge_doc_chunk c"
                + " JOIN ai_knowledge_doc d ON d.id = c.doc_id WHERE d.path = 'database_V4.3/backup.md'"
                + " ORDER BY c.id", String.class);
        // The top header has no body of its own, so it yields no chunk and only appears in each
        // chunk's header chain.
        assertThat(chunks).containsExactly(
                "片段标题: Backup and recovery -> Full backup\n"
                        + "A full backup copies every data file of the cluster to the backup destination.",
                "片段标题: Backup and recovery -> Log archive\n"
                        + "Log archiving keeps the redo logs between backups for point in time restore.");
        assertThat(jdbcTemplate.queryForObject("SELECT title FROM ai_knowledge_doc WHERE path = ?", String.class,
                "database_V4.3/backup.md")).isEqualTo("Backup and recovery");
    }
}
