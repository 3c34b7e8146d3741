/*
 * Reads a UTF-8 Markdown stream line by line and splits it into chunks at heading lines. It keeps
 * the current heading for each of five levels. Each heading line flushes the pending body text as
 * a chunk labelled with the chain of headings above it, then updates those levels. The whole text,
 * headings included, is also collected as the document content, and the first heading becomes the
 * title.
 */
package com.veldevel.ocp.ai.internal.splitter;

import com.veldevel.ocp.ai.model.DocDetail;
import com.veldevel.ocp.common.util.StringUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

@Slf4j
public class MarkdownDocSplitter implements DocSplitter {
    /**
     * A heading is one to five '#' followed by a space; lines such as '#tag' or six '#' fall
     * through to body text.
     */
    private static final Pattern HEADER_REGEX = Pattern.compile("^#{1,5} .*$");
    private static final int MAX_HEADER_LEVEL = 5;
    private static final String CHUNK_HEADER_PREFIX = "片段标题: ";

    @Override
    public DocDetail split(InputStream inputStream, SplitConfig config) {
        String[] currentHeaders = new String[MAX_HEADER_LEVEL];
        StringBuilder content = new StringBuilder();
        StringBuilder chunkBuilder = new StringBuilder();
        DocDetail docDetail = new DocDetail();
        LineIterator lineIterator = IOUtils.lineIterator(inputStream, StandardCharsets.UTF_8);
        while (lineIterator.hasNext()) {
            String line = lineIterator.nextLine();
            Header header;
            if (line.startsWith("#") && (header = buildHeader(line)) != null) {
                // The pending chunk is built before the levels are updated, so it is labelled with
                // the headings it sat under. For example, '# A', 'x', '## B', 'y' yields a chunk
                // 'A' with x, then a chunk 'A -> B' with y.
                String chunk = buildChunk(chunkBuilder, currentHeaders, config.getMaxChunkSize());
                if (StringUtils.isNotEmpty(chunk)) {
                    docDetail.getChunks().add(chunk);
                }
                // The first header is the title
                if (docDetail.getTitle() == null) {
                    docDetail.setTitle(header.getContent());
                }
                chunkBuilder = new StringBuilder();
                currentHeaders[header.level - 1] = header.getContent();
                // Entering level L clears every deeper level, so after '## B' then '# C' the chain
                // is just 'C'.
                Arrays.fill(currentHeaders, header.level, MAX_HEADER_LEVEL, null);
            } else {
                chunkBuilder.append(line).append("\n");
            }
            content.append(line).append("\n");
        }
        // Flushes the text after the last heading. With no heading at all, the whole body becomes
        // one unlabelled chunk; empty input leaves no chunks and a null title.
        String chunk = buildChunk(chunkBuilder, currentHeaders, config.getMaxChunkSize());
        if (StringUtils.isNotEmpty(chunk)) {
            docDetail.getChunks().add(chunk);
        }
        docDetail.setContent(content.toString().trim());
        return docDetail;
    }

    private String buildChunk(StringBuilder chunkBuilder, String[] currentHeaders, int maxSize) {
        StringBuilder chunk = new StringBuilder();
        String chunkContent = chunkBuilder.toString().trim();
        if (chunkContent.isEmpty()) {
            return null;
        }
        String headerChain = buildHeaderChain(currentHeaders);
        if (StringUtils.isNotEmpty(headerChain)) {
            chunk.append(CHUNK_HEADER_PREFIX).append(headerChain).append("\n");
        }
        chunk.append(chunkContent);
        // The cap counts the prefix and heading chain too, so a 6000-character chunk with maxSize
        // 5120 keeps only its first 5120 characters and the rest is dropped.
        return chunk.length() > maxSize ? chunk.substring(0, maxSize) : chunk.toString();
    }

    private String buildHeaderChain(String[] currentHeader) {
        // Null slots are skipped, so '# A' followed by '### C' gives 'A -> C'.
        List<String> header = Arrays.stream(currentHeader).filter(Objects::nonNull).toList();
        return String.join(" -> ", header);
    }

    private Header buildHeader(String line) {
        if (!HEADER_REGEX.matcher(line).find()) {
            return null;
        }
        // The first space follows the run of '#', so its index equals the level: '## B' gives 2.
        int headerLevel = line.indexOf(" ");
        return Header.builder().level(headerLevel).content(line.substring(headerLevel).trim()).build();
    }

    @Builder
    @Getter
    private static class Header {
        private Integer level;
        private String content;
    }

}
