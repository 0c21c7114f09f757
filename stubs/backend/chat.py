"""Stand-in for the QuickBlox chat cloud behind the app's QuickBlox SDK replacement (stubs/java/com/quickblox).

In memory: users (login, password, id), sessions (tokens), dialogs with occupants, messages with read ids and
at most one attachment, stored files by id. server.py routes every /chat/* request to handle().
The app signs in to chat as login "thoddy" + <app user id>; server.py gets that user's chat id with
user_id("thoddy" + id) and opens a conversation with create_dialog().

Requests (path without the /chat/ prefix; all but "session" need Authorization: Basic base64(<chat user id>:<token>)):
  POST session {login, password}            -> {session: {token, user_id}} (a new login's first password is kept)
  GET  dialogs?type=private|group&limit=    -> {items: [dialog]} the caller's dialogs, newest message first
  GET  messages?dialog_id=&limit=&sort_desc=date_sent|sort_asc=date_sent&date_sent[gte]=  -> {items: [message]}
  POST messages {dialog_id | recipient_id, body, attachments [{type, id}], properties, markable, date_sent, _id}
  POST messages/read {dialog_id, message_id?} -> marks one message (or the whole dialog) read by the caller
  GET  messages/new?after=<seq>             -> {items, last}: messages to the caller after seq (no after: none, and the last seq)
  POST files {content (Base64), content_type, name} -> {id}
  GET  files/<id>                           -> the stored bytes
"""
import base64
import json
import threading
import time
import uuid

_lock = threading.RLock()
_users = {}      # id -> {"login", "password"}
_logins = {}     # login -> id
_tokens = {}     # token -> user id
_dialogs = {}    # id -> dialog dict
_messages = []   # message dicts in arrival order; "seq" orders them
_files = {}      # id -> (content_type, bytes, name)
_seq = [0]


def user_id(login):
    """The chat user id for a login, created when new (its password is set by its first session)."""
    with _lock:
        if login not in _logins:
            uid = len(_users) + 1
            _users[uid] = {"login": login, "password": None}
            _logins[login] = uid
        return _logins[login]


def create_dialog(dialog_type, occupant_ids, name):
    """Creates a dialog ("private" or "group") and returns its id."""
    with _lock:
        did = uuid.uuid4().hex[:24]
        _dialogs[did] = {"_id": did, "type": dialog_type, "name": name or "",
                         "occupants_ids": sorted(set(int(o) for o in occupant_ids)),
                         "room_jid": "app_%s@muc.localhost" % did, "created_at": int(time.time()),
                         "last_message": None, "last_message_date_sent": 0, "last_message_user_id": None}
        return did


def _reply(status, obj):
    return status, "application/json", json.dumps(obj).encode()


def _caller(headers):
    auth = (headers.get("Authorization") or headers.get("authorization") or "").strip()
    if not auth.lower().startswith("basic "):
        return None
    try:
        uid, token = base64.b64decode(auth[6:]).decode().split(":", 1)
        return int(uid) if _tokens.get(token) == int(uid) else None
    except (ValueError, UnicodeDecodeError):
        return None


def _message_for(m):
    d = _dialogs[m["dialog_id"]]
    out = {k: v for k, v in m.items() if k != "read_ids"}
    out["read_ids"] = sorted(m["read_ids"])
    out["dialog_type"] = d["type"]
    others = [o for o in d["occupants_ids"] if o != m["sender_id"]]
    out["recipient_id"] = others[0] if d["type"] == "private" and others else None
    return out


def _private_dialog(a, b):
    for d in _dialogs.values():
        if d["type"] == "private" and d["occupants_ids"] == sorted({a, b}):
            return d["_id"]
    return create_dialog("private", [a, b], "")


def _session(data):
    login, password = data.get("login"), data.get("password")
    if not login or not password:
        return _reply(422, {"errors": ["login and password required"]})
    uid = user_id(login)
    if _users[uid]["password"] is None:
        _users[uid]["password"] = password
    if _users[uid]["password"] != password:
        return _reply(401, {"errors": ["wrong login or password"]})
    token = uuid.uuid4().hex
    _tokens[token] = uid
    return _reply(201, {"session": {"token": token, "user_id": uid}})


def _dialogs_of(uid, query):
    kind = query.get("type", [None])[0]
    items = [d for d in _dialogs.values() if uid in d["occupants_ids"] and (kind is None or d["type"] == kind)]
    items.sort(key=lambda d: (d["last_message_date_sent"], d["created_at"]), reverse=True)
    return _reply(200, {"items": items[:int(query.get("limit", ["100"])[0])]})


def _messages_of(uid, query):
    did = query.get("dialog_id", [""])[0]
    if did not in _dialogs:
        return _reply(404, {"errors": ["no such dialog"]})
    if uid not in _dialogs[did]["occupants_ids"]:
        return _reply(403, {"errors": ["not an occupant"]})
    items = [m for m in _messages if m["dialog_id"] == did]
    if "date_sent[gte]" in query:
        items = [m for m in items if m["date_sent"] >= int(float(query["date_sent[gte]"][0]))]
    if query.get("sort_desc", [""])[0] == "date_sent":
        items.sort(key=lambda m: (m["date_sent"], m["seq"]), reverse=True)
    else:
        items.sort(key=lambda m: (m["date_sent"], m["seq"]))
    items = items[:int(query.get("limit", ["100"])[0])]
    return _reply(200, {"items": [_message_for(m) for m in items]})


def _send(uid, data):
    did = data.get("dialog_id")
    if not did:
        if data.get("recipient_id") is None:
            return _reply(422, {"errors": ["dialog_id or recipient_id required"]})
        did = _private_dialog(uid, int(data["recipient_id"]))
    if did not in _dialogs:
        return _reply(404, {"errors": ["no such dialog"]})
    if uid not in _dialogs[did]["occupants_ids"]:
        return _reply(403, {"errors": ["not an occupant"]})
    mid = str(data.get("_id") or uuid.uuid4().hex[:24])
    for m in _messages:
        if m["_id"] == mid:
            return _reply(200, _message_for(m))
    attachments = [{"type": a.get("type"), "id": str(a.get("id"))} for a in (data.get("attachments") or [])[:1]]
    _seq[0] += 1
    m = {"_id": mid, "seq": _seq[0], "dialog_id": did, "sender_id": uid, "body": data.get("body"),
         "date_sent": int(data.get("date_sent") or time.time()), "markable": data.get("markable", True) is not False,
         "attachments": attachments, "properties": data.get("properties") or {}, "read_ids": {uid}}
    _messages.append(m)
    d = _dialogs[did]
    d.update(last_message=m["body"], last_message_date_sent=m["date_sent"], last_message_user_id=uid)
    return _reply(201, _message_for(m))


def _read(uid, data):
    did, mid = data.get("dialog_id"), data.get("message_id")
    if did not in _dialogs or uid not in _dialogs[did]["occupants_ids"]:
        return _reply(404, {"errors": ["no such dialog"]})
    for m in _messages:
        if m["dialog_id"] == did and (mid is None or m["_id"] == mid):
            m["read_ids"].add(uid)
    return _reply(200, {})


def _new_for(uid, query):
    last = _seq[0]
    if "after" not in query:
        return _reply(200, {"items": [], "last": last})
    after = int(query["after"][0])
    items = [_message_for(m) for m in _messages if m["seq"] > after and m["sender_id"] != uid
             and uid in _dialogs[m["dialog_id"]]["occupants_ids"]]
    return _reply(200, {"items": items, "last": last})


def _upload(data):
    try:
        content = base64.b64decode(data.get("content") or "", validate=True)
    except ValueError:
        return _reply(422, {"errors": ["content must be Base64"]})
    fid = len(_files) + 1
    _files[fid] = (data.get("content_type") or "application/octet-stream", content, data.get("name") or "")
    return _reply(201, {"id": fid, "size": len(content), "content_type": _files[fid][0]})


def handle(method, path, query, headers, body):
    """Answers one /chat/* request (path without that prefix): (status, content type, body bytes)."""
    parts = [p for p in path.strip("/").split("/") if p]
    try:
        data = json.loads(body.decode() or "{}") if method == "POST" else {}
    except ValueError:
        return _reply(400, {"errors": ["body is not JSON"]})
    with _lock:
        if parts == ["session"] and method == "POST":
            return _session(data)
        uid = _caller(headers)
        if uid is None:
            return _reply(401, {"errors": ["no valid session"]})
        if parts == ["dialogs"] and method == "GET":
            return _dialogs_of(uid, query)
        if parts == ["messages"] and method == "GET":
            return _messages_of(uid, query)
        if parts == ["messages"] and method == "POST":
            return _send(uid, data)
        if parts == ["messages", "read"] and method == "POST":
            return _read(uid, data)
        if parts == ["messages", "new"] and method == "GET":
            return _new_for(uid, query)
        if parts == ["files"] and method == "POST":
            return _upload(data)
        if len(parts) == 2 and parts[0] == "files" and method == "GET":
            f = _files.get(int(parts[1])) if parts[1].isdigit() else None
            return (200, f[0], f[1]) if f else _reply(404, {"errors": ["no such file"]})
    return _reply(404, {"errors": ["unknown request"]})
