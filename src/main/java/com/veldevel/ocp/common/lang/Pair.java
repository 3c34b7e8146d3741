/*
 * Immutable pair built with Pair.of(left, right), with generated equals and hashCode.
 */
package com.veldevel.ocp.common.lang;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(staticName = "of")
public class Pair<L, R> {

    private final L left;

    private final R right;
}
