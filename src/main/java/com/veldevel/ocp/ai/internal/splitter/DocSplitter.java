/*
 * Contract for turning a document stream into a DocDetail under a SplitConfig.
 */
package com.veldevel.ocp.ai.internal.splitter;

import com.veldevel.ocp.ai.model.DocDetail;

import java.io.InputStream;

public interface DocSplitter {

    DocDetail split(InputStream inputStream, SplitConfig config);
}
