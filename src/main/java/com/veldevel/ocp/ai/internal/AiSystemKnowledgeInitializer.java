/*
 * Triggers upload and embedding of the system knowledge documents once the application has
 * started, and only when ocp.ai.enabled resolves to true.
 */
package com.veldevel.ocp.ai.internal;

import com.veldevel.ocp.ai.AiAssistantKnowledgeService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnExpression("'${ocp.ai.enabled}'=='true'")
public class AiSystemKnowledgeInitializer implements ApplicationRunner {

    private final AiAssistantKnowledgeService aiAssistantKnowledgeService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        log.info("Begin upload system knowledge doc");
        aiAssistantKnowledgeService.uploadAndEmbedSystemKnowledgeDoc();
    }


}
