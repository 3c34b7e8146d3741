/*
 * Contract with one operation that takes no input and returns nothing.
 */
package com.veldevel.ocp.ai;

public interface AiAssistantKnowledgeService {

    void uploadAndEmbedSystemKnowledgeDoc();
}
