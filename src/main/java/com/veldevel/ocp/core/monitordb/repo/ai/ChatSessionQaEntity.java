/*
 * JPA row of ai_chat_session_qa, holding one question and answer in a session. Optional user
 * feedback is stored as JSON text through QaFeedback.JsonConverter.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@Entity
@Table(name = "ai_chat_session_qa")
public class ChatSessionQaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Plain id with no join; ChatSessionQaRepository lists a session's pairs by it.
     */
    private Long sessionId;

    private String query;

    private String answer;

    /**
     * Null feedback maps to a null column; unreadable JSON makes loading fail with
     * IllegalArgumentException.
     */
    @Convert(converter = QaFeedback.JsonConverter.class)
    private QaFeedback feedback;

    @CreationTimestamp
    @Column(updatable = false)
    private OffsetDateTime createTs;

    @UpdateTimestamp
    private OffsetDateTime updateTs;
}
