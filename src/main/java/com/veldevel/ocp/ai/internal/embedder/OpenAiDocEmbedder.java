/*
 * Turns text inputs into embedding vectors through the OpenAI embedding model and returns each
 * vector as the string form of a float array. The list method sends inputs in batches of ten,
 * cutting each input to maxLength characters first. It puts each batch's results back in input
 * order and pads or cuts every vector to the requested dimension. The single-input method wraps
 * the list method, and the model client is only built on the first call.
 */
package com.veldevel.ocp.ai.internal.embedder;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.lang.pattern.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.ai.embedding.Embedding;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.embedding.EmbeddingRequest;
import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.ai.openai.OpenAiEmbeddingOptions;
import org.springframework.ai.openai.api.OpenAiApi;

public class OpenAiDocEmbedder implements Embedder {

    private final Lazy<EmbeddingModel> embeddingModelLazy;

    private final String model;

    private final Integer maxLength;

    public OpenAiDocEmbedder(OpenAiApi openAiApi, String model, Integer maxLength) {
        this.model = model;
        this.maxLength = maxLength;
        // Lazy defers building the OpenAiEmbeddingModel until the first embed call, which then
        // reuses it.
        embeddingModelLazy = Lazy.of(() -> new OpenAiEmbeddingModel(openAiApi));
    }

    @Override
    public List<String> embed(List<String> inputs, Integer dimensions) {
        OpenAiEmbeddingOptions options = OpenAiEmbeddingOptions.builder()
            .dimensions(dimensions)
            .model(model)
            .build();

        List<String> vectors = new ArrayList<>();
        // Batches hold at most ten inputs; 23 inputs give three requests covering 0-9, 10-19 and
        // 20-22.
        for (int index = 0; index < inputs.size(); index += 10) {
            // copy the batch so truncation also works on immutable input lists
            List<String> batchInputs = new ArrayList<>(inputs.subList(index, Math.min(index + 10, inputs.size())));
            batchInputs = normalizeInputs(batchInputs);

            EmbeddingRequest request = new EmbeddingRequest(batchInputs, options);
            List<Embedding> results =  Lists.newArrayList(embeddingModelLazy.get().call(request).getResults());
            // Results are ordered by their index so that vectors line up with batchInputs, and so
            // with the matching slice of inputs.
            results.sort(Comparator.comparingInt(Embedding::getIndex));
            vectors.addAll(results.stream().map(vector -> normalizeVector(vector, dimensions)).toList());
        }
        return vectors;
    }

    @Override
    public String embed(String input, Integer dimensions) {
        // The one-element list yields exactly one vector, taken at position 0.
        return embed(Collections.singletonList(input), dimensions).get(0);
    }

    private List<String> normalizeInputs(List<String> inputs) {
        // A null or non-positive maxLength turns truncation off.
        if (maxLength == null || maxLength <= 0) {
            return inputs;
        }

        for (int idx = 0; idx < inputs.size(); idx++) {
            if (inputs.get(idx).length() > maxLength) {
                // The list is changed in place, which is why the caller passes a mutable copy.
                // Lengths are counted in UTF-16 chars.
                inputs.set(idx, inputs.get(idx).substring(0, maxLength));
            }
        }
        return inputs;
    }

    private String normalizeVector(Embedding embedding, Integer dimensions) {
        float[] vector = embedding.getOutput();
        float[] realVector;
        // dimensions is unboxed here, so it must be non-null.
        if (vector.length == dimensions) {
            realVector = vector;
        } else {
            // 误差，对齐维度
            realVector = new float[dimensions];
            // A 3-float vector with dimensions 5 becomes [a, b, c, 0.0, 0.0]; a 7-float vector
            // keeps its first 5 values.
            if (vector.length < dimensions) {
                System.arraycopy(vector, 0, realVector, 0, vector.length);
            } else {
                System.arraycopy(vector, 0, realVector, 0, dimensions);
            }
        }
        // Arrays.toString gives text like "[0.1, 0.2, 0.0]".
        return Arrays.toString(realVector);
    }

}
