#!/usr/bin/env python3
"""Small replacement of the analytics collector, for tests and local runs.

POST any path with a JSON batch {"app": ..., "events": [{"kind", "name", "ts", "params", ...}]}.
Each event must carry a kind and a timestamp; the answer reports how many were accepted and
rejected. GET /events (optionally ?name=<event name>) lists the accepted events.
Usage: collector_server.py [--port N]   (prints "PORT <n>" once listening)
"""
import argparse, json, sys, threading
from json_http import JsonHandler, serve
from urllib.parse import urlparse, parse_qs

events = []
lock = threading.Lock()


class Handler(JsonHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            batch = json.loads(self.rfile.read(length))
            incoming = batch["events"]
        except (ValueError, KeyError, TypeError):
            self.reply(400, {"error": "not a batch"})
            return
        good = [e for e in incoming if isinstance(e, dict) and e.get("kind") and e.get("ts")]
        for e in good:
            e["app"] = batch.get("app")
        with lock:
            events.extend(good)
        self.reply(200, {"accepted": len(good), "rejected": len(incoming) - len(good)})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/events":
            self.reply(404, {"error": "unknown path"})
            return
        name = parse_qs(url.query).get("name", [None])[0]
        with lock:
            found = [e for e in events if name is None or e.get("name") == name]
        self.reply(200, {"events": found})

    def log_message(self, fmt, *args):
        sys.stderr.write("collector_server: " + fmt % args + "\n")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    a = ap.parse_args()
    serve(Handler, a.port)


if __name__ == "__main__":
    main()
