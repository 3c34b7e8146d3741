/*
 * Contract for managing large models and their providers: querying them, creating and deleting
 * them, testing a connection, and choosing the system model of each type.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.SystemModelInfo;
import com.veldevel.ocp.ai.model.param.CheckModelConnectParam;
import com.veldevel.ocp.ai.model.param.CreateLargeModelParam;
import com.veldevel.ocp.ai.model.param.ModifyLargeModelProviderParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.ai.model.param.SetSystemModelParam;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

public interface AiAssistantModelService {

    SystemModelInfo getSystemModels();

    List<LargeModel> listLargeModels(QueryLargeModelParam param);

    /**
     * Returns a list of models, not a single one, for one creation request.
     */
    List<LargeModel> createLargeModel(CreateLargeModelParam param);

    CommonCheckResult checkModelConnect(CheckModelConnectParam param);

    void deleteLargeModel(Long modelId);

    void modifyLargeModelProvider(Long providerId, ModifyLargeModelProviderParam param);

    /**
     * Returns a task instance rather than the updated models, so the caller gets a handle on the
     * task that does the work.
     */
    TaskInstance setSystemModels(SetSystemModelParam param);
}
