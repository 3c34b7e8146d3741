/*
 * JPA row of ai_large_model_provider: a provider's base URL, API key, built-in flag and
 * description, with timestamps kept by Hibernate.
 */
package com.veldevel.ocp.core.metadb.repo.aiassistant.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@Entity
@Table(name = "ai_large_model_provider")
public class LargeModelProviderEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String baseUrl;

    /**
     * Kept encrypted.
     */
    @ToString.Exclude
    private String apiKey;

    /**
     * Boxed, so a row can hold null as well as true or false.
     */
    private Boolean builtIn;

    private String description;

    private Long ragProviderId;

    /**
     * Set once on insert; updatable false keeps it fixed afterwards.
     */
    @CreationTimestamp
    @Column(updatable = false)
    private OffsetDateTime createTs;

    @UpdateTimestamp
    private OffsetDateTime updateTs;
}
