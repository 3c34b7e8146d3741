package com.veldevel.ocp.ai.internal.model;

import com.veldevel.ocp.ai.internal.splitter.DocSplitter;
import com.veldevel.ocp.ai.internal.splitter.MarkdownDocSplitter;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * Knowledge file types by file name; OTHER stands for every name no type claims and has no
 * splitter.
 */
public enum FileType {

    MARKDOWN(".md", MarkdownDocSplitter::new),

    OTHER("", () -> null);

    private final String suffix;

    private final Supplier<DocSplitter> splitterSupplier;

    FileType(String suffix, Supplier<DocSplitter> splitterSupplier) {
        this.suffix = suffix;
        this.splitterSupplier = splitterSupplier;
    }

    public DocSplitter getSplitter() {
        return splitterSupplier.get();
    }

    public static FileType fromFileName(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(MARKDOWN.suffix) ? MARKDOWN : OTHER;
    }
}
