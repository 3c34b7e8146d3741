/*
 * Feedback on one question-and-answer record: its type and an optional reason text.
 */
package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.QaFeedbackType;

import lombok.Data;

@Data
public class SubmitQaFeedbackParam {

    private Long qaId;

    private QaFeedbackType type;

    private String dislikeReason;
}
