/*
 * Input holding the text to retrieve documents for.
 */
package com.veldevel.ocp.ai.model.param;

import lombok.Data;

@Data
public class RetrieveDocQueryParam {

    private String content;
}
