/*
 * JPA row of ai_prompt_template: prompt template text keyed by a type string, which
 * PromptTemplateRepository.findByType looks up.
 */
package com.veldevel.ocp.core.metadb.repo.aiassistant.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "ai_prompt_template")
public class PromptTemplateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String type;

    private String promptTemplate;
}
