/*
 * JPA row of ai_chat_session: a user's chat with its title, type, model and time of the last
 * question. lastQuestionTime is set by callers, not Hibernate. ChatSessionHistoryRepository sorts
 * on it to pick recent sessions and rewrites modelId in bulk.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import com.veldevel.ocp.core.constant.ai.SessionType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
@Table(name = "ai_chat_session")
public class ChatSessionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long userId;

    private String title;

    @Enumerated(EnumType.STRING)
    private SessionType type;

    /**
     * Rewritten for many sessions at once by ChatSessionHistoryRepository.updateModelIdByModelId.
     */
    private Long modelId;

    private OffsetDateTime lastQuestionTime;

    @CreationTimestamp
    @Column(updatable = false)
    private OffsetDateTime createTs;

    @UpdateTimestamp
    private OffsetDateTime updateTs;
}
