/*
 * Runs a scenario analysis by turning a payload into a prompt and sending it as an ANALYZE chat
 * through the system LLM model. The prompt template is looked up by the payload's prompt type. Its
 * ${LOCALE} placeholder is replaced with the user's language tag, and its other ${...}
 * placeholders are filled from payload fields annotated with PromptAttribute. The result is cut to
 * the configured maximum prompt size.
 */
package com.veldevel.ocp.ai.internal;

import com.veldevel.ocp.ai.AiAssistantSessionService;
import com.veldevel.ocp.ai.ScenarioAnalyzer;
import com.veldevel.ocp.ai.model.analyze.PromptAttribute;
import com.veldevel.ocp.ai.model.analyze.PromptPayload;
import com.veldevel.ocp.ai.model.param.AiChatQueryParam;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ai.SessionType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.PromptTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.aiassistant.repository.PromptTemplateRepository;
import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

@Slf4j
@Component
public class ScenarioAnalyzerImpl implements ScenarioAnalyzer {

    @Resource
    private AiAssistantSessionService sessionService;

    @Resource
    private PromptTemplateRepository promptTemplateRepository;

    @Resource
    private AuthenticationFacade authenticationFacade;

    @Resource
    private AiPropertyManager aiPropertyManager;

    /**
     * An empty prompt type is rejected, and an unknown one raises NotFoundException. The payload's
     * query becomes analyzeDesc, which createOrUpdateSession uses as the title of a new ANALYZE
     * session.
     */
    @Override
    public Flux<ServerSentEvent<String>> analyze(PromptPayload payload) {
        String promptType = payload.getPromptType();
        ExceptionUtils.require(StringUtils.isNotEmpty(promptType), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "promptType");
        PromptTemplateEntity template = promptTemplateRepository.findByType(promptType)
                .orElseThrow(
                        () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, PromptTemplateEntity.class,
                                promptType));
        // The locale must be substituted first, because buildPrompt removes every ${...}
        // placeholder that has no matching payload value, including ${LOCALE}.
        String promptTpl = getI18nPromptTpl(template);
        String prompt = buildPrompt(promptTpl, payload);
        log.debug("Begin analyze, prompt:{}", prompt);
        AiChatQueryParam param = AiChatQueryParam.builder().content(prompt).analyzeDesc(payload.getQuery())
                .type(SessionType.ANALYZE).build();
        return sessionService.chatUseSystemModel(param);
    }

    /**
     * Only fields declared on the payload's own runtime class are read, not inherited ones. The
     * placeholder name is the trimmed annotation value, without the ${ } wrapper.
     */
    private String buildPrompt(String promptTpl, PromptPayload payload) {
        Class<? extends PromptPayload> payloadClass = payload.getClass();
        Field[] fields = payloadClass.getDeclaredFields();
        Map<String, String> values = new HashMap<>();
        PromptAttribute attribute;
        for (Field field : fields) {
            if ((attribute = field.getAnnotation(PromptAttribute.class)) != null) {
                try {
                    String placeholder = StringUtils.trim(attribute.value());
                    field.setAccessible(true);
                    Object fieldObj = field.get(payload);
                    // A null value becomes an empty string. If two fields share a name, the first
                    // one wins.
                    values.putIfAbsent(placeholder, fieldObj == null ? "" : String.valueOf(fieldObj));
                } catch (Exception ex) {
                    log.warn("Failed to build prompt", ex);
                    // A field that cannot be read aborts prompt building with
                    // AI_ASSISTANT_BUILD_PROMPT_FAILED instead of being skipped.
                    ExceptionUtils.unExpected(false, ErrorCodes.AI_ASSISTANT_BUILD_PROMPT_FAILED, ex.getMessage());
                }
            }
        }
        // The template is filled in one pass, so values are kept literally, even $, \ or ${...}.
        // Unfilled ${...} placeholders are removed, matching non-greedily, so each is removed
        // separately.
        return tailor(Pattern.compile("\\$\\{(.*?)}").matcher(promptTpl)
                .replaceAll(m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), ""))));
    }

    /**
     * Truncates by characters. For example, with a maximum of 10, a 14-character prompt keeps its
     * first 10 characters, and one of 10 or fewer is returned unchanged.
     */
    private String tailor(String prompt) {
        Integer maxPromptSize = aiPropertyManager.getMaxPromptSize();
        return prompt.length() <= maxPromptSize ? prompt
            : StringUtils.substring(prompt, 0, maxPromptSize);
    }

    /**
     * Pattern.quote escapes the name, so only the literal ${LOCALE} matches. A locale such as
     * en-US is inserted as the tag en-US.
     */
    private String getI18nPromptTpl(PromptTemplateEntity template) {
        Locale locale = authenticationFacade.currentLocale();
        return template.getPromptTemplate()
                .replaceAll("\\$\\{" + Pattern.quote("LOCALE") + "}", locale.toLanguageTag());
    }
}
