/*
 * Reports the reference documents gathered by retrieval. It reads the reference document ids from
 * the RagContext under "workflow_context" and loads those knowledge documents. It sends them to
 * the client as the result of a REFERENCE_OUTPUT task, after a start event with a localised
 * description. Each sent document holds only its id, knowledge id and title. The node adds its
 * elapsed time to the context and returns the full state data.
 */
package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.dao.AiKnowledgeDaoManager;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.ai.internal.model.event.Event;
import com.veldevel.ocp.ai.internal.model.event.Stage;
import com.veldevel.ocp.ai.internal.model.event.TaskEnd;
import com.veldevel.ocp.ai.internal.model.event.TaskStart;
import com.veldevel.ocp.ai.model.Document;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

public class ReferenceDocumentNode implements NodeAction {

    @Override
    public Map<String, Object> apply(OverAllState overAllState) throws Exception {
        long beginTime = System.currentTimeMillis();

        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        Sinks.Many<ServerSentEvent<String>> emitter = WorkflowUtils.getServerEventEmitter(overAllState);
        RagContext context = WorkflowUtils.getStateVal(overAllState, "workflow_context", RagContext.class);

        String desc = i18nService.getMessage(Stage.REFERENCE_OUTPUT.getI18nKey(), context.getLocale());
        TaskStart taskStart = TaskStart.builder().type(Stage.REFERENCE_OUTPUT).desc(desc).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_START, taskStart));

        AiKnowledgeDaoManager aiKnowledgeDaoManager = BeanUtils.getBean(AiKnowledgeDaoManager.class);
        // The same id list drives both the lookup and the final ordering.
        List<Long> referenceDocIds = context.getReferenceDocIds();

        List<Document> referenceDocs = aiKnowledgeDaoManager.listKnowledgeDocsByIds(referenceDocIds)
                .stream()
                .map(doc -> {
                    // A new Document is filled field by field, so nothing beyond these three
                    // fields reaches the client.
                    Document document = Document.builder().build();
                    document.setDocId(doc.getId());
                    document.setKnowledgeId(doc.getKnowledgeId());
                    document.setTitle(doc.getTitle());
                    return document;
                })
                .sorted(Comparator.comparingLong(doc -> referenceDocIds.indexOf(doc.getDocId())))
                .toList();

        TaskEnd taskEnd = TaskEnd.builder().type(Stage.REFERENCE_OUTPUT).result(referenceDocs).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_END, taskEnd));

        // The cost is recorded after the end event, so the time spent sending it is included.
        context.addCostMills(System.currentTimeMillis() - beginTime);
        return overAllState.data();
    }


}
