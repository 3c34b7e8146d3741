/*
 * Contract that turns a prompt payload into a stream of server-sent string events.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.analyze.PromptPayload;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

public interface ScenarioAnalyzer {

    Flux<ServerSentEvent<String>> analyze(PromptPayload payload);
}
