#!/usr/bin/env python3
"""Stand-in for the Garmelio work server, which can't be had here.

It serves on this machine what the app calls: GET and HEAD /login, a plain page at / in the web
app's place, and the device API behind the X-Device-Token header (/api/device/me, people,
sessions, scans). The roster comes from roster.csv beside this file (id, name, PIN); each PIN is
served as a pin_hash in the app's format, pbkdf2$<iterations>$<salt>$<hash> (PBKDF2WithHmacSHA256,
base64). It prints its URL and the text of the connect QR.

    python3 stubs/work_server.py [--port 8080] [--token T] [--roster FILE]
"""
import argparse, base64, csv, hashlib, json, os, secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ITERATIONS = 10000
KINDS = {"sign_in", "sign_out", "pin_failed"}
PAGE = b"<!doctype html><title>Garmelio Work</title><h1>Garmelio Work</h1><p>Work server stand-in</p>"


def pin_hash(pin):
    salt = os.urandom(16)
    key = hashlib.pbkdf2_hmac("sha256", pin.encode(), salt, ITERATIONS)
    return "pbkdf2$%d$%s$%s" % (ITERATIONS, base64.b64encode(salt).decode(), base64.b64encode(key).decode())


def load_roster(path):
    with open(path, newline="") as f:
        return [{"id": int(r["id"]), "name": r["name"], "pin_hash": pin_hash(r["pin"])} for r in csv.DictReader(f)]


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def device(self):
        if self.path.startswith("/api/device/") and self.headers.get("X-Device-Token") != self.server.token:
            self.send(401, {"error": "bad device token"})
            return False
        return True

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        s = self.server
        if not self.device():
            return
        if self.path in ("/", "/login"):
            self.send(200, PAGE, "text/html; charset=utf-8")
        elif self.path == "/api/device/me":
            self.send(200, {"device": s.name, "url": s.url, "people": len(s.people),
                            "sessions": len(s.kept["sessions"]), "scans": len(s.kept["scans"])})
        elif self.path == "/api/device/people":
            self.send(200, {"people": s.people})
        else:
            self.send(404, {"error": "not found"})

    def do_POST(self):
        name = self.path[len("/api/device/"):]
        if not self.device():
            return
        if name not in ("sessions", "scans"):
            return self.send(404, {"error": "not found"})
        try:
            items = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))[name]
        except (ValueError, KeyError, TypeError):
            return self.send(400, {"error": "bad body"})
        ids = {p["id"] for p in self.server.people}
        kept = self.server.kept[name]
        results = []
        for item in items:
            # Taken: an item of a person on the roster, a session of a known kind, a scan with a code.
            ok = item.get("client_id") and item.get("user_id") in ids and (
                item.get("kind") in KINDS if name == "sessions" else bool(item.get("payload")))
            if ok:
                if item["client_id"] not in kept:
                    kept[item["client_id"]] = item
                    print("%s: %s" % (name, json.dumps(item)), flush=True)
                results.append({"client_id": item["client_id"]})
        self.send(200, {"results": results})

    def log_message(self, fmt, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the Garmelio work server")
    ap.add_argument("--port", type=int, default=8080, help="0 takes a free port")
    ap.add_argument("--token", default=secrets.token_hex(4) + "." + secrets.token_hex(16))
    ap.add_argument("--roster", default=os.path.join(here, "roster.csv"))
    ap.add_argument("--name", default="Front desk terminal")
    a = ap.parse_args()
    s = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    s.token, s.name, s.people = a.token, a.name, load_roster(a.roster)
    s.url = "http://127.0.0.1:%d" % s.server_port
    s.kept = {"sessions": {}, "scans": {}}
    print("Work server stand-in on " + s.url, flush=True)
    print("Connect QR: " + json.dumps({"url": s.url, "token": s.token}), flush=True)
    s.serve_forever()


if __name__ == "__main__":
    main()
