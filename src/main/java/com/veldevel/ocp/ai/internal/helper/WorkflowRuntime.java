package com.veldevel.ocp.ai.internal.helper;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

@Getter
@RequiredArgsConstructor
public class WorkflowRuntime {

    private final ChatClient chatClient;

    private final Sinks.Many<ServerSentEvent<String>> sink;

}
