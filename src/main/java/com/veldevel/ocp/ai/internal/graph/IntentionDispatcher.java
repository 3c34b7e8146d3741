/*
 * Routes the graph after classification by returning, as the next edge name, the value stored
 * under the "intention" state key by IntentionClassifierNode.
 */
package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.EdgeAction;
import com.veldevel.ocp.ai.constant.IntentionType;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;

public class IntentionDispatcher implements EdgeAction {

    @Override
    public String apply(OverAllState overAllState) throws Exception {
        return IntentionType.fromValue(WorkflowUtils.getStateVal(overAllState, "intention", String.class)).getValue();
    }

}
