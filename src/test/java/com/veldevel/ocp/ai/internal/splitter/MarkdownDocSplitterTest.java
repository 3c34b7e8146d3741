/*
 * Unit tests for MarkdownDocSplitter, which is fed UTF-8 bytes and a SplitConfig holding the
 * maximum chunk size. The first test checks that each chunk is prefixed with its chain of headers,
 * that a skipped level nests under the last header, and that a header of the same level replaces
 * the earlier one. The title must be the first header, and the content the original text. The
 * second test checks that a text without headers gets no title and is cut to the maximum size.
 */
package com.veldevel.ocp.ai.internal.splitter;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.ai.model.DocDetail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MarkdownDocSplitterTest {

    private static DocDetail split(String markdown, int maxChunkSize) {
        return new MarkdownDocSplitter().split(new ByteArrayInputStream(markdown.getBytes(StandardCharsets.UTF_8)),
                new SplitConfig(maxChunkSize));
    }

    @Test
    void chunksFollowTheHeaderChainAndKeepNonHeadersAsBody() {
        DocDetail detail = split("""
                # A
                intro
                ## B
                body b
                #### Skipped level
                deep
                ## D

                ###### six marks
                #nospace
                """, 5120);

        assertThat(detail.getTitle()).isEqualTo("A");
        // "#### Skipped level" nests under A -> B even though level three is missing, and "## D"
        // replaces B. The blank line is dropped. "###### six marks" and "#nospace" are expected as
        // body text, not headers.
        assertThat(detail.getChunks()).containsExactly(
                "片段标题: A\nintro",
                "片段标题: A -> B\nbody b",
                "片段标题: A -> B -> Skipped level\ndeep",
                "片段标题: A -> D\n###### six marks\n#nospace");
        assertThat(detail.getContent()).startsWith("# A\nintro").endsWith("#nospace");
    }

    @Test
    void aDocumentWithoutHeadersHasNoTitleAndChunksAreCutToTheMaxSize() {
        DocDetail detail = split("plain text without any header\n", 10);

        assertThat(detail.getTitle()).isNull();
        // "plain text" is exactly the first 10 characters. It must be the only chunk, with no
        // header prefix, and the rest of the line is not emitted.
        assertThat(detail.getChunks()).containsExactly("plain text");
    }
}
