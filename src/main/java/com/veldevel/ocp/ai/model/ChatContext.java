package com.veldevel.ocp.ai.model;

import com.veldevel.ocp.core.monitordb.repo.ai.QaFeedback;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One question of a session with its answer and feedback.
 */
@Data
@AllArgsConstructor
public class ChatContext {

    private Long id;

    private String query;

    private String answer;

    private QaFeedback feedback;
}
