CREATE TABLE IF NOT EXISTS ai_large_model_provider (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL,
    base_url VARCHAR(1024),
    api_key VARCHAR(2048),
    built_in BOOLEAN NOT NULL DEFAULT FALSE,
    description VARCHAR(1024),
    rag_provider_id BIGINT,
    create_ts TIMESTAMPTZ,
    update_ts TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS ai_large_model (
    id BIGSERIAL PRIMARY KEY,
    provider_id BIGINT NOT NULL,
    name VARCHAR(256) NOT NULL,
    type VARCHAR(32) NOT NULL,
    status VARCHAR(32),
    system_model VARCHAR(32),
    max_tokens INTEGER,
    rag_model_id BIGINT,
    create_ts TIMESTAMPTZ,
    update_ts TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS ai_prompt_template (
    id BIGSERIAL PRIMARY KEY,
    type VARCHAR(128) NOT NULL UNIQUE,
    prompt_template TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS ai_chat_session (
    id BIGSERIAL PRIMARY KEY,
    user_id BIGINT NOT NULL,
    title TEXT,
    type VARCHAR(32),
    model_id BIGINT,
    last_question_time TIMESTAMPTZ,
    create_ts TIMESTAMPTZ,
    update_ts TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS ai_chat_session_qa (
    id BIGSERIAL PRIMARY KEY,
    session_id BIGINT NOT NULL,
    query TEXT,
    answer TEXT,
    feedback TEXT,
    create_ts TIMESTAMPTZ,
    update_ts TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS ai_knowledge_component (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL UNIQUE,
    description TEXT
);

CREATE TABLE IF NOT EXISTS ai_knowledge (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL UNIQUE,
    description TEXT,
    component_id BIGINT,
    version VARCHAR(64),
    status VARCHAR(32),
    type VARCHAR(32),
    embedding_model_id BIGINT,
    create_ts TIMESTAMPTZ,
    update_ts TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS ai_knowledge_doc (
    id BIGSERIAL PRIMARY KEY,
    knowledge_id BIGINT NOT NULL,
    path VARCHAR(2048) NOT NULL,
    title TEXT,
    content TEXT,
    embedding_model_id BIGINT
);

-- embedding holds the text of a float list, such as '[0.1, 0.2]'.
CREATE TABLE IF NOT EXISTS ai_knowledge_doc_chunk (
    id BIGSERIAL PRIMARY KEY,
    knowledge_id BIGINT NOT NULL,
    doc_id BIGINT NOT NULL,
    chunk TEXT NOT NULL,
    embedding TEXT
);

CREATE INDEX IF NOT EXISTS idx_ai_chat_session_user ON ai_chat_session (user_id, last_question_time);
CREATE INDEX IF NOT EXISTS idx_ai_chat_session_qa_session ON ai_chat_session_qa (session_id);
CREATE INDEX IF NOT EXISTS idx_ai_knowledge_doc_knowledge ON ai_knowledge_doc (knowledge_id);
CREATE INDEX IF NOT EXISTS idx_ai_knowledge_doc_chunk_knowledge ON ai_knowledge_doc_chunk (knowledge_id);
CREATE INDEX IF NOT EXISTS idx_ai_knowledge_doc_chunk_doc ON ai_knowledge_doc_chunk (doc_id);
