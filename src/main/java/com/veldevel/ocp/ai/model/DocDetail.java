package com.veldevel.ocp.ai.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * A document read from a file: its title, whole content, path and chunks.
 */
@Data
public class DocDetail {

    private String title;

    @ToString.Exclude
    private String content;

    private Path docPath;

    @ToString.Exclude
    private List<String> chunks = new ArrayList<>();
}
