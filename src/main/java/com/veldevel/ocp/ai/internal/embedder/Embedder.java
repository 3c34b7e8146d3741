package com.veldevel.ocp.ai.internal.embedder;

import java.util.List;

/**
 * Embeddings travel as strings, one per input, in input order; dimensions is the vector length
 * requested.
 */
public interface Embedder {

    /**
     * Generate embeddings for a batch of inputs.
     *
     * @param inputs a list of strings to embed.
     * @return a list of embeddings corresponding to each input.
     */
    List<String> embed(List<String> inputs, Integer dimensions);

    /**
     * Generates embeddings for a single input.
     * @param input input text
     * @return the embedding of the input.
     */
    String embed(String input, Integer dimensions);

}
