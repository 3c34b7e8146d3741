// Stand-in for two outside model services that cannot be reached from this machine:
// the OpenAI-style model API (/v1/models, /v1/chat/completions, /v1/embeddings) and the
// rerank API (/rerank). Used by the project's start and tests; it serves only what the code calls.
// Every answer is computed from the request. Plain Node.js 20, no packages.
// Start: node stubs/model-service.js   (env: MODEL_STUB_PORT, MODEL_STUB_*_MODELS)
'use strict';
const http = require('node:http');
const crypto = require('node:crypto');

const PORT = Number(process.env.MODEL_STUB_PORT || 18089);
const list = (v, d) => (v || d).split(',').map((s) => s.trim()).filter(Boolean);
const CHAT = list(process.env.MODEL_STUB_CHAT_MODELS, 'qwen-plus,qwen-max,qwen-vl-ocr');
const EMBED = list(process.env.MODEL_STUB_EMBEDDING_MODELS, 'text-embedding-v4');
const RERANK = list(process.env.MODEL_STUB_RERANK_MODELS, 'gte-rerank-v2');
const STARTED = Math.floor(Date.now() / 1000);
let chatSeq = 0;

// ---------- text helpers ----------
const CJK = /([\p{Script=Han}\p{Script=Hiragana}\p{Script=Katakana}\p{Script=Hangul}])/gu;
const STOP = new Set(('a an the is are was were be been do does did i you we it this that of to in on for with '
  + 'and or how what which why when where who can could should would my your me please about from by at as '
  + '的 了 是 在 吗 呢 吧 啊 和 与 我 你 么 什 怎 如 何').split(' '));
// words = runs of letters/digits/underscore, each CJK character a word of its own
const words = (t) => String(t || '').toLowerCase().replace(CJK, ' $1 ').match(/[\p{L}\p{N}_]+/gu) || [];
const terms = (t) => { const all = new Set(words(t)); const sig = [...all].filter((w) => !STOP.has(w)); return new Set(sig.length ? sig : all); };
const keywords = (t, n) => (String(t || '').match(/[\p{L}\p{N}_.-]+/gu) || []).filter((w) => !STOP.has(w.toLowerCase())).slice(0, n);
const between = (t, a, b) => { const i = t.indexOf(a); const j = t.indexOf(b, i + a.length); return i < 0 || j < 0 ? null : t.slice(i + a.length, j); };
const escapeRe = (s) => s.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
// case-insensitive match that does not start or end inside a longer word/version
const mentions = (text, s) => new RegExp(`(?<![\\w.])${escapeRe(s)}(?![\\w]|\\.\\d)`, 'i').test(text);
const textOf = (c) => (Array.isArray(c) ? c.map((p) => (p && p.type === 'text' ? p.text || '' : '')).join('') : String(c ?? ''));

// ---------- chat answer formats ----------
const GREETINGS = ['good morning', 'good afternoon', 'good evening', 'good night', 'hello', 'hi', 'hey', 'thanks', 'thank',
  'bye', 'goodbye', '你好', '您好', '谢谢', '再见', '嗨', '早上好', '晚上好'];
const FILLER = new Set(['you', 'there', 'very', 'much', 'so', 'a', 'lot', 'all', 'everyone', '你', '啊', '呀', '哈', '们', '大', '家']);
function isSmallTalk(q) {
  let rest = q.toLowerCase(); let hits = 0;
  for (const g of GREETINGS) {
    const re = /^[a-z ]+$/.test(g) ? new RegExp(`(?<![\\p{L}\\p{N}_])${g}(?![\\p{L}\\p{N}_])`, 'gu') : new RegExp(g, 'gu');
    rest = rest.replace(re, () => { hits += 1; return ' '; });
  }
  const left = words(rest).filter((w) => !FILLER.has(w));
  return words(q).length === 0 || (hits > 0 && left.length <= hits);
}

function intention(q) {
  const kw = keywords(q, 6).join(' ');
  const small = isSmallTalk(q);
  return [`type: ${small ? 'small_talk' : 'ob_question'}`,
    `rewrite: ${q.trim().replace(/\s*\r?\n\s*/g, ' ')}`,
    `thought: ${!kw ? 'The user sent an empty message.' : small ? `The user is making small talk: ${kw}.` : `The question asks about ${kw}.`}`].join('\n');
}

function components(sys, q) {
  const picked = [];
  for (const line of (between(sys, '<components>', '</components>') || '').split('\n')) {
    const m = line.trim().match(/^([^(:]+?)\s*(?:\(([^)]*)\))?\s*(?::.*)?$/);
    if (!m) continue;
    const name = m[1].trim();
    if (!mentions(q, name) && !mentions(q, name.replace(/_/g, ' '))) continue;
    const versions = (m[2] || '').split(',').map((v) => v.trim()).filter((v) => v && mentions(q, v));
    picked.push({ component: name, versions });
  }
  const thought = picked.length ? `The question names ${picked.map((p) => p.component).join(', ')}.` : 'The question names no listed component.';
  return `components: ${JSON.stringify(picked)}\nthought: ${thought}`;
}

function relatedQuestions(sys, q) {
  const question = q.trim() ? q : (between(sys, '<current_question>', '</current_question>') || '');
  const n = parseInt(between(sys, '<question_count>', '</question_count>'), 10);
  const count = Number.isFinite(n) && n >= 0 ? n : 3;
  const topic = keywords(question, 6).join(' ') || 'this topic';
  const tpl = [(t) => `How do I configure ${t}?`, (t) => `What are the limits of ${t}?`, (t) => `How do I troubleshoot ${t}?`,
    (t) => `Which versions support ${t}?`, (t) => `What are best practices for ${t}?`];
  return JSON.stringify(Array.from({ length: count }, (_, i) => tpl[i % tpl.length](i < tpl.length ? topic : `${topic} (${Math.floor(i / tpl.length) + 1})`)));
}

function finalAnswer(docs, q) {
  const qt = terms(q);
  const pieces = docs.split(/\r?\n/).flatMap((l) => l.split(/(?<=[.!?。！？])\s*/)).map((s) => s.trim()).filter((s) => s.length >= 3);
  const scored = pieces.map((s, i) => ({ s, i, score: [...terms(s)].filter((w) => qt.has(w)).length }))
    .filter((p) => p.score > 0).sort((a, b) => b.score - a.score || a.i - b.i).slice(0, 3);
  return scored.length ? `Based on the documents: ${scored.map((p) => p.s).join(' ')}` : `No document covers: ${q}`;
}

function answer(messages) {
  const sys = messages.filter((m) => m.role === 'system').map((m) => textOf(m.content)).join('\n');
  const users = messages.filter((m) => m.role === 'user');
  const last = users.length ? users[users.length - 1] : null;
  const q = last ? textOf(last.content) : '';
  if (sys.includes('type:') && sys.includes('rewrite:')) return intention(q);
  if (sys.includes('components:')) return components(sys, q);
  if (sys.includes('JSON') && sys.includes('questions')) return relatedQuestions(sys, q);
  const docs = between(sys, '<documents>', '</documents>');
  if (docs !== null) return finalAnswer(docs, q);
  return `Reply to: ${q || textOf((messages[messages.length - 1] || {}).content)}`;
}

// stream pieces: whole words with their trailing spaces, ~12 chars each, at least 3 when possible
function pieces(text) {
  const out = [];
  for (const w of text.match(/\S+\s*|\s+/g) || []) {
    const prev = out[out.length - 1]; // a new line (and its marker) always starts a new piece
    if (prev && prev.length < 12 && !prev.endsWith('\n')) out[out.length - 1] += w; else out.push(w);
  }
  const chars = Array.from(text);
  if (out.length >= 3 || chars.length < 3) return out.length ? out : [text];
  const size = Math.ceil(chars.length / 3);
  return [0, 1, 2].map((k) => chars.slice(k * size, (k + 1) * size).join('')).filter(Boolean);
}

// ---------- embeddings ----------
function fnv1a(s) {
  let h = 0x811c9dc5;
  for (const b of Buffer.from(s, 'utf8')) h = Math.imul(h ^ b, 0x01000193) >>> 0;
  return h;
}
function embed(text, dims) {
  const v = new Array(dims).fill(0);
  for (const w of words(text)) v[fnv1a(w) % dims] += 1;
  const norm = Math.sqrt(v.reduce((s, x) => s + x * x, 0));
  return norm ? v.map((x) => x / norm) : v;
}
function base64(vec) {
  const buf = Buffer.alloc(vec.length * 4);
  vec.forEach((x, i) => buf.writeFloatLE(x, i * 4));
  return buf.toString('base64');
}

// ---------- HTTP ----------
const send = (res, status, body, type = 'application/json') => {
  res.writeHead(status, { 'Content-Type': type });
  res.end(typeof body === 'string' ? body : JSON.stringify(body));
};
const oaError = (res, status, message, code) => send(res, status, { error: { message, type: 'invalid_request_error', code } });
const noModel = (res, model) => oaError(res, 404, `The model \`${model}\` does not exist`, 'model_not_found');

function chat(req, res, body) {
  if (!CHAT.includes(body.model)) return noModel(res, body.model);
  const messages = Array.isArray(body.messages) ? body.messages : [];
  const text = answer(messages);
  const p = messages.reduce((n, m) => n + words(textOf(m.content)).length, 0);
  const c = words(text).length;
  const usage = { prompt_tokens: p, completion_tokens: c, total_tokens: p + c };
  const base = { id: `chatcmpl-${++chatSeq}`, created: Math.floor(Date.now() / 1000), model: body.model };
  if (!body.stream) {
    return send(res, 200, { ...base, object: 'chat.completion', choices: [{ index: 0, message: { role: 'assistant', content: text }, finish_reason: 'stop' }], usage });
  }
  res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache', Connection: 'keep-alive' });
  const chunk = (choice, extra) => res.write(`data: ${JSON.stringify({ ...base, object: 'chat.completion.chunk', choices: [choice], ...extra })}\n\n`);
  for (const piece of pieces(text)) chunk({ index: 0, delta: { role: 'assistant', content: piece }, finish_reason: null });
  chunk({ index: 0, delta: {}, finish_reason: 'stop' }, { usage });
  res.end('data: [DONE]\n\n');
}

function embeddings(req, res, body) {
  if (!EMBED.includes(body.model)) return noModel(res, body.model);
  const inputs = (Array.isArray(body.input) ? body.input : [body.input]).map((t) => String(t ?? ''));
  const dims = body.dimensions == null ? 1024 : Number(body.dimensions);
  if (!Number.isInteger(dims) || dims <= 0) return oaError(res, 400, 'dimensions must be a positive integer', 'invalid_value');
  const b64 = body.encoding_format === 'base64';
  const data = inputs.map((t, index) => { const v = embed(t, dims); return { object: 'embedding', index, embedding: b64 ? base64(v) : v }; });
  const n = inputs.reduce((s, t) => s + words(t).length, 0);
  send(res, 200, { object: 'list', data, model: body.model, usage: { prompt_tokens: n, total_tokens: n } });
}

function rerank(req, res, body) {
  const request_id = crypto.randomUUID();
  if (!RERANK.includes(body.model)) return send(res, 400, { code: 'InvalidParameter', message: 'Model not exist.', request_id });
  const input = body.input || {};
  if (typeof input.query !== 'string' || !Array.isArray(input.documents)) {
    return send(res, 400, { code: 'InvalidParameter', message: 'input.query and input.documents are required.', request_id });
  }
  const params = body.parameters || {};
  const docs = input.documents.map((d) => (d && typeof d === 'object' ? String(d.text ?? '') : String(d ?? '')));
  const qt = terms(input.query);
  const results = docs.map((text, index) => {
    const dt = terms(text);
    const r = { index, relevance_score: qt.size ? [...qt].filter((w) => dt.has(w)).length / qt.size : 0 };
    if (params.return_documents) r.document = { text };
    return r;
  }).sort((a, b) => b.relevance_score - a.relevance_score || a.index - b.index);
  const top = Number.isInteger(params.top_n) && params.top_n >= 0 ? results.slice(0, params.top_n) : results;
  const total = [input.query, ...docs].reduce((s, t) => s + words(t).length, 0);
  send(res, 200, { output: { results: top }, usage: { total_tokens: total }, request_id });
}

const ROUTES = { 'POST /v1/chat/completions': chat, 'POST /v1/embeddings': embeddings, 'POST /rerank': rerank };

const server = http.createServer((req, res) => {
  const path = new URL(req.url, 'http://stub').pathname;
  res.on('finish', () => console.log(`${req.method} ${path} model=${req.model || '-'} status=${res.statusCode}`));
  if (req.method === 'GET' && path === '/v1/models') {
    const data = [...CHAT, ...EMBED, ...RERANK].map((id, i) => ({ id, object: 'model', created: STARTED - i, owned_by: 'stub' }));
    return send(res, 200, { object: 'list', data });
  }
  const handler = ROUTES[`${req.method} ${path}`];
  if (!handler) return oaError(res, 404, `No route for ${req.method} ${path}`, 'not_found');
  const parts = [];
  req.on('data', (c) => parts.push(c));
  req.on('end', () => {
    let body;
    try { body = JSON.parse(Buffer.concat(parts).toString('utf8')); } catch { body = null; }
    if (!body || typeof body !== 'object' || Array.isArray(body)) {
      return path === '/rerank' ? send(res, 400, { code: 'InvalidParameter', message: 'Malformed JSON body.', request_id: crypto.randomUUID() })
        : oaError(res, 400, 'Malformed JSON body', 'invalid_json');
    }
    req.model = body.model;
    try { handler(req, res, body); } catch (e) { if (!res.headersSent) oaError(res, 500, e.message, 'internal_error'); else res.end(); }
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`model stub on http://127.0.0.1:${PORT} chat=${CHAT} embedding=${EMBED} rerank=${RERANK}`));
