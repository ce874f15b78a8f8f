// Stand-in for the product's bot API, which cannot be had here: a small working server on this
// machine. It keeps the bots it is given and the users it meets in memory, checks each sent
// message's HS512 JWT with the bot's token, and writes the bot's answer, computed from the
// message, into Parse class Conversation the way the SDK reads it, then tells MQTT subscribers.
// Usage: node server.js <bots.json>   (settings from the environment, see below)
'use strict';
const https = require('https');
const fs = require('fs');
const crypto = require('crypto');
const { spawn } = require('child_process');

const env = (name, fallback) => process.env[name] || fallback;
const PORT = Number(env('BOT_API_PORT', 443));
const HOST = '127.0.0.1';
const PARSE_URL = env('PARSE_URL', 'http://127.0.0.1:1337/parse');
const PARSE_APP_ID = env('PARSE_APP_ID', 'cricket');
const PARSE_MASTER_KEY = env('PARSE_MASTER_KEY', 'cricket-master');
const MQTT_PORT = env('MQTT_PORT', '1883');
const API_HOST = env('BOT_API_HOST', 'bots-api.example');

const bots = new Map(JSON.parse(fs.readFileSync(process.argv[2], 'utf8')).map((b) => [b.token, b]));
const userBots = new Map();      // user id -> Set of bot tokens the user talks to
const deviceTokens = new Map();  // user id -> device token

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(text);
}

function readBody(req) {
  return new Promise((resolve) => {
    let data = '';
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => resolve(data));
  });
}

function details(bot) {
  return Object.assign({}, bot, { menuOptions: bot.menu });
}

// Checks an HS512 JWT against the key and returns its claims, or null.
function verifyJwt(jwt, key) {
  const parts = String(jwt).split('.');
  if (parts.length !== 3) return null;
  const header = JSON.parse(Buffer.from(parts[0], 'base64url').toString());
  if (header.alg !== 'HS512') return null;
  const expected = crypto.createHmac('sha512', key).update(parts[0] + '.' + parts[1]).digest();
  const given = Buffer.from(parts[2], 'base64url');
  if (given.length !== expected.length || !crypto.timingSafeEqual(given, expected)) return null;
  return JSON.parse(Buffer.from(parts[1], 'base64url').toString());
}

// The bot's answer to one message: a get_started greeting with quick replies, the match list for
// a postback, or the text read back with its word count.
function answer(bot, data) {
  const text = String(data.text || '');
  if (data.action_type === 'get_started') {
    return {
      text: `Welcome to ${bot.displayName}! ${bot.description || ''}`.trim(),
      quick_replies: (bot.menu || []).filter((m) => m.payload).map((m) => ({ title: m.title, payload: m.payload })),
    };
  }
  if (data.action_type === 'postback' || data.action_type === 'quick_reply') {
    return { text: `${bot.displayName}: you chose "${text}".` };
  }
  const words = text.trim().split(/\s+/).filter(Boolean).length;
  return { text: `${bot.displayName} heard "${text}" (${words} word${words === 1 ? '' : 's'}).` };
}

async function writeConversation(sender, botToken, userId, message) {
  const data = JSON.stringify({ message: JSON.stringify(message) });
  const res = await fetch(`${PARSE_URL}/classes/Conversation`, {
    method: 'POST',
    headers: { 'X-Parse-Application-Id': PARSE_APP_ID, 'X-Parse-Master-Key': PARSE_MASTER_KEY, 'Content-Type': 'application/json' },
    body: JSON.stringify({ clientId: sender, bot_token: botToken, to: userId, message: JSON.stringify({ message: { data } }) }),
  });
  const saved = await res.json();
  if (!res.ok) throw new Error(JSON.stringify(saved));
  const notice = JSON.stringify({ message: { data: { id: saved.objectId } } });
  spawn('mosquitto_pub', ['-h', '127.0.0.1', '-p', MQTT_PORT, '-t', `bots/${botToken}/${sender}`, '-m', notice], { stdio: 'ignore' })
    .on('error', () => {});
  return saved.objectId;
}

// Handles {"raw": jwt} signed with the bot's token; returns [status, reply].
async function receive(botToken, body) {
  const bot = bots.get(botToken);
  let raw;
  try { raw = JSON.parse(body).raw; } catch (e) { return [400, { status: 1, message: 'bad request' }]; }
  let claims = null;
  try { claims = bot ? verifyJwt(raw, Buffer.from(botToken, 'utf8')) : null; } catch (e) { claims = null; }
  if (!claims) return [401, { status: 1, message: 'The message could not be verified.' }];
  const messaging = JSON.parse(claims.sub).messaging[0];
  const user = messaging.user || {};
  const userId = user.userId || 'user-' + crypto.randomUUID();
  if (!userBots.has(userId)) userBots.set(userId, new Set());
  userBots.get(userId).add(botToken);
  await writeConversation(messaging.sender, botToken, userId, answer(bot, messaging.message_data));
  return [200, { userId, status: 0 }];
}

async function route(req, res) {
  const url = new URL(req.url, `https://${HOST}`);
  const path = url.pathname.replace(/^\/v1\//, '').replace(/\/+$/, '');
  const seg = path.split('/');
  const body = await readBody(req);
  if (req.method === 'GET' && path === 'bots/config') {
    return send(res, 200, { token: 'config', config: {
      parse: { applicationID: PARSE_APP_ID, serverURL: PARSE_URL + '/' },
      firebase: { projectid: 'cricket-local', sender_id: '100200300400', app_id: '1:100200300400:android:0a1b2c3d4e5f6a7b', apiKey: 'local-firebase-key' },
      mqtt_server_url: `tcp://127.0.0.1:${MQTT_PORT}`,
      send_message_url: `https://${API_HOST}/v1/messages`,
      master: false,
    } });
  }
  if (req.method === 'GET' && (path === 'bots' || (seg[0] === 'bots' && seg.length === 2))) {
    return send(res, 200, [...bots.values()]);
  }
  if (req.method === 'GET' && seg[0] === 'bots' && seg[1] === 'details' && seg.length === 3) {
    const bot = bots.get(decodeURIComponent(seg[2]));
    return bot ? send(res, 200, details(bot)) : send(res, 404, { message: 'no such bot' });
  }
  if (req.method === 'DELETE' && seg[0] === 'bots' && seg.length === 3) {
    const mine = userBots.get(decodeURIComponent(seg[1]));
    return send(res, 200, Boolean(mine && mine.delete(decodeURIComponent(seg[2]))));
  }
  if (req.method === 'POST' && seg[0] === 'users' && seg[1] === 'token') {
    const userId = decodeURIComponent(seg[seg.length - 1]);
    deviceTokens.set(userId, JSON.parse(body).token);
    return send(res, 200, { userId, token: deviceTokens.get(userId) });
  }
  if (req.method === 'GET' && seg[0] === 'users' && seg[1] === 'token' && seg.length >= 3) {
    const userId = decodeURIComponent(seg[seg.length - 1]);
    return send(res, deviceTokens.has(userId) ? 200 : 404, { userId, token: deviceTokens.get(userId) || null });
  }
  if (req.method === 'POST' && path === 'messages') {
    const [status, reply] = await receive(req.headers['api_token'], body);
    return send(res, status, reply);
  }
  return send(res, 404, { message: `no route for ${req.method} ${url.pathname}` });
}

// Messages the app publishes over MQTT ({"raw": jwt} on bots/<token>/<sender>) are handled as sends.
function listenMqtt() {
  const sub = spawn('mosquitto_sub', ['-h', '127.0.0.1', '-p', MQTT_PORT, '-v', '-t', 'bots/+/+'], { stdio: ['ignore', 'pipe', 'ignore'] });
  let pending = '';
  sub.stdout.on('data', (chunk) => {
    pending += chunk;
    let nl;
    while ((nl = pending.indexOf('\n')) >= 0) {
      const line = pending.slice(0, nl);
      pending = pending.slice(nl + 1);
      const space = line.indexOf(' ');
      const topic = line.slice(0, space).split('/');
      const payload = line.slice(space + 1);
      if (payload.includes('"raw"')) receive(topic[1], payload).catch((e) => console.error(e));
    }
  });
  sub.on('error', (e) => console.error('mosquitto_sub:', e.message));
  sub.on('exit', () => setTimeout(listenMqtt, 1000));
}

const server = https.createServer({ key: fs.readFileSync(env('BOT_API_KEY', 'target/servers/server.key')), cert: fs.readFileSync(env('BOT_API_CERT', 'target/servers/server.crt')) },
  (req, res) => route(req, res).catch((e) => { console.error(e); send(res, 500, { status: 1, message: String(e.message || e) }); }));
server.listen(PORT, HOST, () => console.log(`bot API stand-in on https://${HOST}:${PORT} with ${bots.size} bots`));
listenMqtt();
