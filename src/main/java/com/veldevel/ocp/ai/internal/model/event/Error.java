/*
 * Error payload with a code, a message and an untyped extraInfo object that Jackson serializes by
 * its runtime type.
 */
package com.veldevel.ocp.ai.internal.model.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Error implements EventData {

    private String errorCode;

    private String errorMessage;

    private Object extraInfo;

}
