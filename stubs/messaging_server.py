"""Small working replacement of the Bayeux (long-polling) messaging server.

POST <any path> with a JSON array of Bayeux messages; answers a JSON array, one reply per message:
/meta/handshake gives a new client id and the advice of stubs/data/messaging.json, /meta/connect
delivers the broadcast messages of the data file on a client's first connect and advises
reconnect "none" once the client has used up max_connects, /meta/subscribe and /meta/unsubscribe
keep the client's subscriptions, /meta/disconnect ends the session; an unknown client id is told
to handshake again. A query "?outage=1" on the address refuses every handshake (server busy).
Usage: python3 messaging_server.py [--port N] [--data FILE]   (prints "PORT <n>" once listening)
"""
import argparse
import itertools
import json
import os
import threading
from json_http import JsonHandler, serve
from urllib.parse import parse_qs, urlparse

DATA = {}
LOCK = threading.Lock()
CLIENTS = {}
IDS = itertools.count(1)


def reply(msg, **fields):
    out = {'channel': msg.get('channel'), 'successful': True}
    if 'id' in msg:
        out['id'] = msg['id']
    if 'clientId' in msg:
        out['clientId'] = msg['clientId']
    out.update(fields)
    return out


def handle(msg, outage):
    channel = msg.get('channel', '')
    if channel == '/meta/handshake':
        if outage:
            return [reply(msg, successful=False, error='503::server busy', advice={'reconnect': 'retry', 'interval': 0})], None
        client_id = 'c%d' % next(IDS)
        CLIENTS[client_id] = {'connects': 0, 'subscriptions': set()}
        return [reply(msg, clientId=client_id, version='1.0', supportedConnectionTypes=['long-polling'],
                      advice=DATA['advice'])], client_id
    client = CLIENTS.get(msg.get('clientId'))
    if client is None:
        return [reply(msg, successful=False, error='402::session_unknown', advice={'reconnect': 'handshake', 'interval': 0})], None
    if channel == '/meta/connect':
        client['connects'] += 1
        out = []
        if client['connects'] == 1:
            out = [dict(b, id='b%d' % i) for i, b in enumerate(DATA['broadcast'])]
        advice = dict(DATA['advice'])
        if client['connects'] >= DATA['max_connects']:
            advice['reconnect'] = 'none'
        return [reply(msg, advice=advice)] + out, None
    if channel == '/meta/subscribe':
        client['subscriptions'].add(msg.get('subscription'))
        return [reply(msg, subscription=msg.get('subscription'))], None
    if channel == '/meta/unsubscribe':
        client['subscriptions'].discard(msg.get('subscription'))
        return [reply(msg, subscription=msg.get('subscription'))], None
    if channel == '/meta/disconnect':
        CLIENTS.pop(msg.get('clientId'), None)
        return [reply(msg)], None
    return [reply(msg)], None


class Handler(JsonHandler):
    def do_POST(self):
        outage = parse_qs(urlparse(self.path).query).get('outage') == ['1']
        try:
            messages = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'[]')
        except ValueError:
            self.send_response(400)
            self.end_headers()
            return
        out, cookie = [], None
        with LOCK:
            for msg in messages:
                replies, new_client = handle(msg, outage)
                out += replies
                cookie = new_client or cookie
        body = json.dumps(out).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        if cookie:
            self.send_header('Set-Cookie', 'AWSALB=%s; Path=/' % cookie)
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'messaging.json'))
    args = parser.parse_args()
    DATA.update(json.load(open(args.data)))
    serve(Handler, args.port)


if __name__ == '__main__':
    main()
