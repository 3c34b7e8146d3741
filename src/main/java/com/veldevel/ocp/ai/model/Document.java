/*
 * Identifies a document by its id, its knowledge base and its title.
 */
package com.veldevel.ocp.ai.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Document {

    private Long docId;

    private Long knowledgeId;

    private String title;
}
