#!/usr/bin/env python3
"""Stand-in for the app's own backend (the server behind R.string.Api_Url and profile_pic_Api_Url).

A small working replacement, written from the app's calls: sign-in, nearby places, check-in with
passkeys and radii, thoughts, matching by place and thought, connections, profiles and pictures,
match preferences, feedback, fun stuff and ads. State is kept in memory, seeded from seed.json
beside this file. Every path under /chat/ goes to chat.py, the chat server behind the QuickBlox
stand-in. Python 3 standard library only.

Start: python3 stubs/backend/server.py [--port N]   (or env THODDY_PORT; default 8765)
"""
import argparse
import base64
import binascii
import datetime
import hmac
import json
import math
import os
import re
import secrets
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True  # no __pycache__ in the tree
import chat  # noqa: E402

OK = "1000"
WRONG_PASSKEY = "6010"
TOO_FAR = "6020"
NOT_CHECKED_IN = "6030"
NOT_FOUND = "6040"
INVALID = "6050"

LOCK = threading.RLock()
with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
    SEED = json.load(f)
PLACES = {p["id"]: p for p in SEED["places"]}
HOME = SEED["home"]
THOUGHTS = {t["id"]: t for t in SEED["thoughts"]}
ADS = {a["id"]: dict(a, views=0, clicks=0) for a in SEED["ads"]}

users = {}         # id -> user dict
by_email = {}      # lower-case email -> id
by_qid = {}        # chat user id -> id
pairs = {}         # frozenset({a, b}) -> match {users, answers, ended}
connections = []   # {id, users, dialog, thought, location, removed}
feedback = []      # {user, kind, report, time}
counters = {"user": 0, "connection": 0, "checkin": 0}


def as_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def next_id(kind):
    counters[kind] += 1
    return counters[kind]


def distance_m(lat1, lng1, lat2, lng2):
    """Great-circle distance in metres."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def png(width, height, rgb):
    """A solid-colour PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def age_of(user):
    b = user["birthday"]
    if b is None:
        return 0
    today = datetime.date.today()
    return today.year - b.year - ((today.month, today.day) < (b.month, b.day))


def me_json(user):
    return {"id": user["id"], "name": user["name"], "gender": user["gender"], "age": age_of(user),
            "birthday": user["birthday"].isoformat() if user["birthday"] else None,
            "description": user["description"], "token": user["token"]}


def prefs_fit(user, other):
    """Whether other fits user's match preferences (gender 3 is both; an unknown age fits)."""
    p = user["prefs"]
    if p["gender"] in (1, 2) and other["gender"] != p["gender"]:
        return False
    age = age_of(other)
    return age == 0 or p["agemin"] <= age <= p["agemax"]


def together(u, v):
    """Whether two users are checked in at the same place: the same seed place, or both at home
    within both users' preferred distance (miles) of each other."""
    cu, cv = u["checkin"], v["checkin"]
    if not cu or not cv or cu["place"] != cv["place"]:
        return False
    if cu["place"] != HOME["id"]:
        return True
    miles = min(u["prefs"]["distance"], v["prefs"]["distance"])
    return distance_m(cu["latitude"], cu["longitude"], cv["latitude"], cv["longitude"]) <= miles * 1609.344


def connection_between(a, b):
    for c in connections:
        if not c["removed"] and set(c["users"]) == {a, b}:
            return c
    return None


def make_connection(a, b, thought, location):
    """Connects two users: a private dialog for the two on the chat server and a connection row."""
    ua, ub = users[a], users[b]
    dialog = chat.create_dialog("private", [ua["qid"], ub["qid"]], ua["name"] + ", " + ub["name"])
    conn = {"id": next_id("connection"), "users": (a, b), "dialog": dialog, "thought": thought,
            "location": location, "removed": False}
    connections.append(conn)
    ua["requests"].discard(b)
    ub["requests"].discard(a)
    return conn


def match_candidate(user):
    """The user who checked in last of those at the same place with the same thought, not yet
    connected to this user, whom this user hasn't answered and neither has turned down, each
    fitting the other's preferences. Returns the match (made on first sight) and that user."""
    ci = user["checkin"]
    if not ci or ci["thought"] is None:
        return None
    for other in sorted(users.values(), key=lambda o: -o["checkin"]["since"] if o["checkin"] else 0):
        if other is user or not together(user, other) or other["checkin"]["thought"] != ci["thought"]:
            continue
        if connection_between(user["id"], other["id"]):
            continue
        if not (prefs_fit(user, other) and prefs_fit(other, user)):
            continue
        key = frozenset((user["id"], other["id"]))
        m = pairs.get(key)
        if m and (m["ended"] or user["id"] in m["answers"]):
            continue
        if not m:
            m = pairs[key] = {"users": key, "answers": {}, "ended": False}
        return m, other
    return None


def place_name(checkin):
    return PLACES[checkin["place"]]["name"] if checkin["place"] in PLACES else HOME["name"]


class Api:
    """The calls; each takes (handler, user, body) and returns (http status, JSON value)."""

    @staticmethod
    def login(h, _, body):
        email = str(body.get("email") or "").strip().lower()
        if "@" not in email:
            return 400, {"status": INVALID, "message": "An email is required."}
        new = email not in by_email
        if new:
            uid = next_id("user")
            name = str(body.get("name") or "").strip() or email.split("@")[0]
            qid = chat.user_id("thoddy" + str(uid))
            users[uid] = {"id": uid, "email": email, "name": name, "gender": 0, "birthday": None,
                          "description": "", "token": secrets.token_hex(16), "qid": qid,
                          "prefs": dict(SEED["default_preferences"]), "picture": None, "checkin": None,
                          "requests": set()}
            by_email[email] = uid
            by_qid[qid] = uid
        user = users[by_email[email]]
        return 200, {"status": OK, "new": new, "me": me_json(user), "preferences": user["prefs"]}

    @staticmethod
    def nearby(h, user, lat, lng):
        found = []
        for p in PLACES.values():
            d = distance_m(lat, lng, p["latitude"], p["longitude"])
            if d <= p["radius"]:
                found.append((d, p))
        found.sort(key=lambda x: x[0])
        return 200, {"status": OK, "locations": [
            {"place_id": p["id"], "name": p["name"], "vicinity": p["vicinity"], "icon": h.base() + "icons/" + p["id"] + ".png",
             "coordinate": {"latitude": p["latitude"], "longitude": p["longitude"]}, "distance": round(d),
             "protected": "passkey" in p, "shareinfo": bool(p.get("shareinfo"))} for d, p in found]}

    @staticmethod
    def checkin(h, user, body):
        pid = str(body.get("place_id"))
        lat, lng = float(body.get("latitude") or 0), float(body.get("longitude") or 0)
        if pid == HOME["id"]:
            point, radius = (lat, lng), HOME["radius"]
        elif pid in PLACES:
            p = PLACES[pid]
            if "passkey" in p and body.get("passkey") != p["passkey"]:
                return 200, {"status": WRONG_PASSKEY, "message": "Wrong passkey."}
            if distance_m(lat, lng, p["latitude"], p["longitude"]) > p["radius"]:
                return 200, {"status": TOO_FAR, "message": "You are too far from this place."}
            point, radius = (p["latitude"], p["longitude"]), p["radius"]
        else:
            return 200, {"status": NOT_FOUND, "message": "No such place."}
        user["checkin"] = {"place": pid, "latitude": point[0], "longitude": point[1], "radius": radius,
                           "thought": None, "since": next_id("checkin")}
        here = [o for o in users.values() if o is not user and together(user, o)]
        counts = {t: sum(1 for o in here if o["checkin"]["thought"] == t) for t in THOUGHTS}
        thoughts = sorted(THOUGHTS.values(), key=lambda t: -counts[t["id"]])
        ad = h.pick_ad("thought", pid)
        return 200, {"status": OK, "thoughts": [{"id": t["id"], "name": t["name"], "count": counts[t["id"]]} for t in thoughts],
                     "thoughtad": {"id": ad["id"], "image": h.ad_image(ad), "link": ad["link"]} if ad else False,
                     "advertisements": h.fullscreen_ads("checkin", pid)}

    @staticmethod
    def thought_set(h, user, body):
        ci = user["checkin"]
        if not ci or str(body.get("place_id")) != ci["place"]:
            return 200, {"status": NOT_CHECKED_IN, "message": "Check in first."}
        tid = as_int(body.get("id"))
        if tid not in THOUGHTS:
            return 200, {"status": NOT_FOUND, "message": "No such thought."}
        ci["thought"] = tid
        return 200, {"status": OK, "advertisements": h.fullscreen_ads("thought", ci["place"])}

    @staticmethod
    def poll(h, user, body):
        loc = body.get("location") or {}
        lat, lng = float(loc.get("latitude") or 0), float(loc.get("longitude") or 0)
        ci = user["checkin"]
        # (0, 0) is the app's "no fix yet"
        if ci and (lat or lng) and distance_m(lat, lng, ci["latitude"], ci["longitude"]) > ci["radius"]:
            user["checkin"] = None
        lastcon = as_int(body.get("lastcon")) or 0
        uid = user["id"]
        accepted, unmatched = [], []
        for c in connections:
            if uid not in c["users"]:
                continue
            other = users[c["users"][0] if c["users"][1] == uid else c["users"][1]]
            if c["removed"]:
                if not connection_between(uid, other["id"]) and {"id": other["id"]} not in unmatched:
                    unmatched.append({"id": other["id"]})
            elif c["id"] > lastcon:
                accepted.append({"chat": c["id"], "quickblox": c["dialog"], "quid": other["qid"], "isGroup": 0,
                                 "moderator": 0, "id": other["id"], "name": other["name"], "gender": other["gender"],
                                 "birthday": me_json(other)["birthday"], "description": other["description"],
                                 "thought": c["thought"], "location": c["location"],
                                 "image": h.base() + "pics/" + str(other["id"]) + ".jpg"})
        reply = {"status": OK, "checkout": user["checkin"] is None, "unmatched": unmatched, "accepted": accepted}
        found = match_candidate(user)
        if found:
            m, other = found
            reply["match" if body.get("match") else "offmatch"] = {
                "id": other["id"], "userid": other["id"], "age": age_of(other), "name": other["name"],
                "gender": other["gender"], "description": other["description"],
                "interest": THOUGHTS[user["checkin"]["thought"]]["name"].lstrip("#"), "location": place_name(user["checkin"])}
        return 200, reply

    @staticmethod
    def respond_match(h, user, body):
        # "match" is the other user's id, as the poll gave it
        m = pairs.get(frozenset((user["id"], as_int(body.get("match")))))
        if not m:
            return 200, {"status": NOT_FOUND, "message": "No such match."}
        (other_id,) = m["users"] - {user["id"]}
        yes = body.get("response") is True
        m["answers"][user["id"]] = yes
        conn = connection_between(user["id"], other_id)
        if not yes:
            m["ended"] = True
            if conn:
                conn["removed"] = True
        elif not conn and not m["ended"] and m["answers"].get(other_id) is True:
            ci = user["checkin"]
            conn = make_connection(other_id, user["id"], THOUGHTS[ci["thought"]]["name"] if ci and ci["thought"] else "",
                           place_name(ci) if ci else "")
        return 200, {"status": OK, "connected": bool(conn and not conn["removed"])}

    @staticmethod
    def checkout(h, user, body):
        user["checkin"] = None
        return 200, {"status": OK}

    @staticmethod
    def profile(h, user, body):
        if "qid" in body:
            other = users.get(by_qid.get(as_int(body["qid"])))
        else:
            other = users.get(as_int(body.get("id")))
        if not other:
            return 404, {"status": NOT_FOUND, "message": "No such user."}
        if connection_between(user["id"], other["id"]):
            state = 1
        else:
            state = 2 if other["id"] in user["requests"] else 0
        return 200, {"status": OK, "user": {"id": other["id"], "name": other["name"], "description": other["description"],
                                            "gender": other["gender"], "age": age_of(other), "connected": state,
                                            "quickblox": other["qid"]}}

    @staticmethod
    def connect(h, user, body):
        other = users.get(as_int(body.get("uid")))
        if not other or other is user:
            return 404, {"status": NOT_FOUND, "message": "No such user."}
        if connection_between(user["id"], other["id"]):
            return 200, {"status": OK, "connected": 1}
        if user["id"] in other["requests"]:
            make_connection(other["id"], user["id"], "", "")
            return 200, {"status": OK, "connected": 1}
        user["requests"].add(other["id"])
        return 200, {"status": OK, "connected": 2}

    @staticmethod
    def profile_save(h, user, body):
        name = str(body.get("name") or "").strip()
        if not name:
            return 200, {"status": INVALID, "message": "Please enter your name."}
        try:
            birthday = datetime.datetime.strptime(str(body.get("birthday")).strip(), "%B %d, %Y").date()
        except ValueError:
            return 200, {"status": INVALID, "message": "Please enter your birthday."}
        picture = None
        if body.get("img_data") not in (None, False, ""):
            try:
                picture = base64.b64decode(str(body["img_data"]))
            except (binascii.Error, ValueError):
                picture = b""
            if not picture.startswith((b"\xff\xd8", b"\x89PNG")):
                return 200, {"status": INVALID, "message": "The picture could not be read."}
        gender = body.get("gender")
        user.update(name=name, birthday=birthday, description=str(body.get("description") or "").strip(),
                    gender=gender if gender in (0, 1, 2) else user["gender"])
        if picture:
            user["picture"] = picture
        return 200, {"status": OK, "me": me_json(user)}

    @staticmethod
    def save_perf(h, user, body):
        try:
            age = body.get("age") or {}
            prefs = {"gender": int(body.get("gender")), "agemin": int(age.get("min")), "agemax": int(age.get("max")),
                     "distance": int(body.get("distance"))}
        except (TypeError, ValueError):
            return 200, {"status": INVALID, "message": "Incomplete preferences."}
        if prefs["gender"] not in (1, 2, 3) or not 18 <= prefs["agemin"] <= prefs["agemax"] or prefs["distance"] < 0:
            return 200, {"status": INVALID, "message": "Invalid preferences."}
        user["prefs"] = prefs
        return 200, {"status": OK, "preferences": prefs}

    @staticmethod
    def feedback(kind):
        def call(h, user, body):
            report = str(body.get("report") or "").strip()
            if not report:
                return 200, {"status": INVALID, "message": "Nothing to send."}
            feedback.append({"user": user["id"], "kind": kind, "report": report, "time": h.now_ms()})
            return 200, {"status": OK, "count": sum(1 for f in feedback if f["kind"] == kind)}
        return call

    @staticmethod
    def funstuff(h, user, body):
        stuff = sorted(SEED["funstuff"], key=lambda s: s["timestamp"], reverse=True)
        return 200, {"status": OK, "stuff": stuff}

    @staticmethod
    def ad_locations(h, user, body):
        ad = h.pick_ad("locations", None)
        if not ad:
            return 200, {"status": NOT_FOUND, "ad": False}
        return 200, {"status": OK, "ad": {"id": ad["id"], "link": ad["link"], "image": h.ad_image(ad)}}

    @staticmethod
    def ad_track(h, user, body):
        ad = ADS.get(as_int(body.get("id")))
        action = body.get("action")
        if not ad or action not in ("view", "click"):
            return 200, {"status": NOT_FOUND, "message": "No such ad or action."}
        ad["views" if action == "view" else "clicks"] += 1
        return 200, {"status": OK, "id": ad["id"], "views": ad["views"], "clicks": ad["clicks"]}


POST = {"checkin": Api.checkin, "thought/set": Api.thought_set, "poll": Api.poll,
        "respondMatch": Api.respond_match, "checkout": Api.checkout, "profile": Api.profile,
        "connect": Api.connect, "profile/save": Api.profile_save, "match/savePerf": Api.save_perf,
        "feedback/feedback": Api.feedback("feedback"), "feedback/thought": Api.feedback("thought"),
        "funstuff": Api.funstuff, "advertisement/locations": Api.ad_locations,
        "advertisement/track": Api.ad_track}
NUM = r"(-?\d+(?:\.\d+)?(?:[eE]-?\d+)?)"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            super().log_message(fmt, *args)

    def base(self):
        return "http://" + (self.headers.get("Host") or "localhost:%d" % self.server.server_port) + "/"

    @staticmethod
    def now_ms():
        return int(datetime.datetime.now().timestamp() * 1000)

    def ad_image(self, ad):
        return self.base() + "ads/" + str(ad["id"]) + ".png"

    def pick_ad(self, kind, place):
        """The ad of this kind for this place (or for every place) shown least so far."""
        fit = [a for a in ADS.values() if a["kind"] == kind and (place is None or not a.get("places") or place in a["places"])]
        return min(fit, key=lambda a: (a["views"], a["id"])) if fit else None

    def fullscreen_ads(self, event, place):
        fit = [{"id": a["id"], "banner": self.ad_image(a), "url": a["link"], "timeout": a["timeout"], "delay": a["delay"]}
               for a in ADS.values() if a["kind"] == "fullscreen" and event in a["on"]
               and (not a.get("places") or place in a["places"])]
        return fit or False

    def user(self):
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Basic "):
            return None
        try:
            uid, token = base64.b64decode(auth[6:]).decode("utf-8").split(":", 1)
            user = users.get(int(uid))
        except (ValueError, binascii.Error, UnicodeDecodeError):
            return None
        return user if user and hmac.compare_digest(user["token"], token) else None

    def body(self):
        if (self.headers.get("Transfer-Encoding") or "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def send(self, status, ctype, data):
        self.send_response(status)
        if ctype:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def send_json(self, status, value):
        self.send(status, "application/json", json.dumps(value).encode("utf-8"))

    def do_GET(self):
        self.dispatch()

    do_POST = do_PUT = do_DELETE = do_HEAD = do_GET

    def dispatch(self):
        url = urlsplit(self.path)
        path = url.path
        raw = self.body()
        if path.startswith("/chat/"):
            self.send(*chat.handle(self.command, path[len("/chat"):], parse_qs(url.query), self.headers, raw))
            return
        path = path.lstrip("/")
        with LOCK:
            if self.command == "GET" and self.serve_image(path):
                return
            if self.command == "POST" and path == "login":
                self.send_json(*Api.login(self, None, self.json(raw) or {}))
                return
            route = POST.get(path) if self.command == "POST" else None
            near = re.fullmatch("nearby/" + NUM + "/" + NUM, path) if self.command == "GET" else None
            if not route and not near:
                self.send_json(404, {"status": "404", "message": "No such call."})
                return
            user = self.user()
            if not user:
                self.send(401, None, b"")
                return
            if near:
                self.send_json(*Api.nearby(self, user, float(near.group(1)), float(near.group(2))))
                return
            body = self.json(raw)
            if body is None:
                self.send_json(400, {"status": INVALID, "message": "The body is not a JSON object."})
                return
            self.send_json(*route(self, user, body))

    @staticmethod
    def json(raw):
        if not raw.strip():
            return {}
        try:
            value = json.loads(raw.decode("utf-8"))
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def serve_image(self, path):
        m = re.fullmatch(r"pics/(\d+)\.jpg|image/user/id/(\d+)|icons/(\w+)\.png|ads/(\d+)\.png", path)
        if not m:
            return False
        pic, qid, icon, ad = m.groups()
        data = None
        if pic or qid:
            user = users.get(int(pic)) if pic else users.get(by_qid.get(int(qid)))
            data = user and user["picture"]
        elif icon in PLACES:
            data = png(48, 48, PLACES[icon]["color"])
        elif ad and int(ad) in ADS:
            a = ADS[int(ad)]
            data = png(a["size"][0], a["size"][1], a["color"])
        if not data:
            self.send(404, None, b"")
        else:
            self.send(200, "image/png" if data.startswith(b"\x89PNG") else "image/jpeg", data)
        return True


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("THODDY_PORT", "8765")))
    parser.add_argument("--verbose", action="store_true", help="log every request")
    args = parser.parse_args()
    Handler.verbose = args.verbose
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("backend listening on http://localhost:%d/" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
