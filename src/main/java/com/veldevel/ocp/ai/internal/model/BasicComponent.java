package com.veldevel.ocp.ai.internal.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A knowledge component the question names, with the versions it names, as the recognition model
 * writes it in JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicComponent {

    private String component;

    private List<String> versions;

    public BasicComponent(String component) {
        this.component = component;
    }
}
