#!/usr/bin/env python3
"""Small replacement of the remote config server, for tests and local runs.

POST any path with the JSON parameters the app sends. The answer is built from the data file:
the features as they stand, and for each experiment the bucket chosen for the request's device id
(a stable hash of device id and experiment name over the bucket weights). responseType "all"
returns every bucket's values, else only the assigned one. The ETag is a hash of the answer, and a
request whose If-None-Match matches it gets 304.
Usage: config_server.py [--port N] [--data FILE]   (prints "PORT <n>" once listening)
"""
import argparse, hashlib, json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def choose_bucket(device_id, name, buckets):
    total = sum(max(0, int(b.get("weight", 1))) for b in buckets.values())
    if total <= 0:
        return None
    point = int(hashlib.sha256((device_id + ":" + name).encode()).hexdigest(), 16) % total
    for bucket in sorted(buckets):
        point -= max(0, int(buckets[bucket].get("weight", 1)))
        if point < 0:
            return bucket
    return None


def build_answer(data, params):
    device_id = params.get("di") or params.get("androidId") or ""
    everything = str(params.get("responseType", "")).lower() == "all"
    experiments = {}
    for name, exp in data.get("experiments", {}).items():
        buckets = exp.get("buckets", {})
        assigned = choose_bucket(device_id, name, buckets)
        chosen = buckets if everything else {assigned: buckets[assigned]} if assigned else {}
        experiments[name] = {"assigned": assigned,
                             "variants": {b: v.get("values", {}) for b, v in chosen.items()}}
    answer = {"feature": data.get("feature", {}), "experiments": experiments,
              "changeIndex": str(data.get("changeIndex", "0")),
              "logString": ",".join("%s:%s" % (n, e["assigned"]) for n, e in sorted(experiments.items()))}
    return answer


class Handler(BaseHTTPRequestHandler):
    data_file = None

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            params = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            self.send_error(400, "body is not JSON")
            return
        with open(self.data_file) as f:
            data = json.load(f)
        body = json.dumps(build_answer(data, params), sort_keys=True).encode()
        etag = '"%s"' % hashlib.sha1(body).hexdigest()
        request_id = self.headers.get("x-request-id", "")
        if self.headers.get("If-None-Match") == etag:
            self.send_response(304)
            self.send_header("Etag", etag)
            self.send_header("x-request-id", request_id)
            self.end_headers()
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Etag", etag)
        self.send_header("x-request-id", request_id)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("config_server: " + fmt % args + "\n")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=__file__.rsplit("/", 1)[0] + "/data/config.json")
    a = ap.parse_args()
    Handler.data_file = a.data
    server = HTTPServer(("127.0.0.1", a.port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
