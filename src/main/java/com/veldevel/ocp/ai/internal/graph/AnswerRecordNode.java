/*
 * Graph node that stores the workflow's final answer. It reads the RagContext kept under
 * "workflow_context" and fetches the QA record for the context's query id through the session DAO.
 * It then writes the final answer's text into that record and saves it.
 */
package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.dao.AiChatSessionDaoManager;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionQaEntity;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AnswerRecordNode implements NodeAction {

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        log.info("Record final answer");
        RagContext context = WorkflowUtils.getStateVal(state, "workflow_context", RagContext.class);

        AiChatSessionDaoManager sessionDaoManager = BeanUtils.getBean(AiChatSessionDaoManager.class);
        ChatSessionQaEntity qa = sessionDaoManager.nullSafeGetChatQa(context.getQueryId());
        // getFinalAnswer is turned into a String, so whatever builder it holds must already be
        // complete when this node runs.
        qa.setAnswer(context.getFinalAnswer().toString());

        sessionDaoManager.saveSessionQa(qa);
        log.info("Record final answer success");
        // The current state map is handed back as the update, so the node adds no new values.
        return state.data();
    }

}
