#!/usr/bin/env python3
"""Small replacement of the privacy and consent service, for tests and local runs.

POST /oauth2/device_session   body: the request params (device_verifier, appsrc, a1Cookie...)
    -> {"sessionId": ...} derived from the device verifier and the app.
POST /v1/consentRecord        body: {"deviceIdentifiers": [...], "deviceLocale": "en-US", "brand": ...}
    -> the consent record of the locale's country (stubs/data/consent.json) with cache times.
POST /v1/consentCheck         -> a guc cookie for the device and its recheck time, no trap page.
GET  /api/v1/legal/links      -> the legal links of the data file.
Bodies may come chunked. Usage: privacy_server.py [--port N]   (prints "PORT <n>" once listening)
"""
import argparse, hashlib, json, os, sys, time
from json_http import JsonHandler, serve
from urllib.parse import urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "consent.json")))


def digest(*parts):
    return hashlib.sha1("|".join(str(p) for p in parts).encode()).hexdigest()[:20]


def device_of(body):
    ids = {i.get("type"): i.get("id") for i in body.get("deviceIdentifiers", []) if isinstance(i, dict)}
    return ids.get("andid") or ids.get("gpaid") or body.get("a1Cookie") or "unknown"


class Handler(JsonHandler):
    protocol_version = "HTTP/1.1"

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            raw = b""
            while True:
                size = int(self.rfile.readline().strip().split(b";")[0], 16)
                if size == 0:
                    self.rfile.readline()
                    break
                raw += self.rfile.read(size)
                self.rfile.readline()
        else:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return json.loads(raw or b"{}")

    def do_POST(self):
        path = urlparse(self.path).path
        try:
            body = self.body()
        except ValueError:
            self.reply(400, {"error": "body is not JSON"})
            return
        now = int(time.time())
        if path == "/oauth2/device_session":
            verifier = body.get("device_verifier")
            if not verifier:
                self.reply(400, {"error": "device_verifier missing"})
                return
            self.reply(200, {"sessionId": digest(verifier, body.get("appsrc"), now // 60)})
        elif path == "/v1/consentRecord":
            country = (body.get("deviceLocale") or "-").split("-")[-1].upper()
            record = dict(DATA["jurisdictions"].get(country, DATA["default"]))
            record["enabled"] = "true" if country in DATA["jurisdictions"] else "false"
            links = {"brand": body.get("brand", ""), "deviceLocale": body.get("deviceLocale", ""),
                     "links": DATA["privacyLinks"]}
            self.reply(200, {"data": {"consentRecord": record, "privacyLinks": links},
                             "meta": {"cacheControl": {"recheckTime": now + DATA["recheckSeconds"],
                                                       "expiryTime": now + DATA["expirySeconds"]}}})
        elif path == "/v1/consentCheck":
            self.reply(200, {"guc": digest("guc", device_of(body)), "recheckTime": now + DATA["recheckSeconds"]})
        else:
            self.reply(404, {"error": "unknown path"})

    def do_GET(self):
        if urlparse(self.path).path != "/api/v1/legal/links":
            self.reply(404, {"error": "unknown path"})
            return
        links = {l["key"]: l["url"] for l in DATA["privacyLinks"]}
        self.reply(200, {"response": {"links": {"privacyDashboard": {"link": links.get("dashboard", ""),
                                                                     "description": "Privacy dashboard"}}}})

    def log_message(self, fmt, *args):
        sys.stderr.write("privacy_server: " + fmt % args + "\n")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    a = ap.parse_args()
    serve(Handler, a.port)


if __name__ == "__main__":
    main()
