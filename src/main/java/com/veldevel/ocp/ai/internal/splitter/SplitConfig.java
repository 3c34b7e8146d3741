/*
 * Settings for splitting; maxChunkSize caps each chunk's length and defaults to 5120 characters
 * when built through the builder.
 */
package com.veldevel.ocp.ai.internal.splitter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SplitConfig {
    @Builder.Default
    private Integer maxChunkSize = 1024 * 5;
}
