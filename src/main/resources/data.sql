INSERT INTO ai_knowledge_component (name, description) VALUES
    ('database', 'The distributed relational database: deployment, parameters, SQL tuning, backup and recovery'),
    ('proxy', 'The database access proxy: routing, connection management and its parameters')
ON CONFLICT (name) DO NOTHING;

INSERT INTO ai_prompt_template (type, prompt_template) VALUES
('INTENTION_CLASSIFIER', 'You are the assistant of an operations platform. Classify the user''s latest question, given the conversation so far, and rewrite it so that it stands alone.
Reply in exactly three lines, and nothing else:
type: <ob_question when it asks about the platform or the components it manages, small_talk for greetings and chit-chat, unknown otherwise>
rewrite: <the question rewritten to stand alone>
thought: <one sentence on your reasoning, in $locale$>'),
('COMPONENT_RECOGNITION', 'You decide which knowledge components the user''s question is about. The components, one a line, as name(versions):description:
<components>
$knowledge_components$
</components>
Reply in exactly two lines, and nothing else:
components: <a JSON list with {"component": name, "versions": [the versions the question names]} for each component the question is about, [] when none>
thought: <one sentence on your reasoning, in $locale$>'),
('FINAL_ANSWER', 'You are the assistant of an operations platform. Answer the user''s question in $locale$ from the documents below alone, and say so when they do not cover it.
<documents>
$documents$
</documents>'),
('RELATED_QUESTION', 'Suggest the questions the user may ask next. Reply with a JSON list of exactly <question_count>$question_count$</question_count> questions, as strings, in $locale$, and nothing else.
Conversation so far:
$history$
Current question:
<current_question>$current_question$</current_question>
Documents found for it:
<documents>
$documents$
</documents>')
ON CONFLICT (type) DO NOTHING;
