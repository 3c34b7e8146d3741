/*
 * Wraps the chunks returned by a document retrieval.
 */
package com.veldevel.ocp.ai.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RetrieveDocResult {

    private List<DocChunkInfo> documents;
}
