"""Shared plumbing of the JSON stand-in servers under stubs/: a JSON reply, a plain PNG, and the start
on 127.0.0.1 that prints "PORT n" once ready (port 0 takes a free one)."""
import json
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def png(w, h, rows):
    """An RGB PNG of h rows, each a filter byte and w pixels."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


class JsonHandler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, obj):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def serve(handler, port):
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()
