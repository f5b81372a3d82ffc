"""Small working replacement of the loyalty (membership) server of the plant programme.

GET  /api/membership/v2/challengeSet/checkin_bus   the trees of stubs/data/loyalty.json with their
     current watering counts, as challenges
GET  /api/membership/v2/tos                         the terms state of the data file
GET  /api/membership/v2/crumb                       a fresh crumb for the next check-in
GET  /badges/<name>.png                              the picture of the badge whose icon that is: a square
     of the badge's colour
POST /api/membership/v2/actions/checkin_bus/dryrun  {"measurementId": "{\"tree\": tag}"}: completedChallengeCount 1
     when that tree can be watered today (ongoing, not full, not yet watered today), else 0
POST /api/membership/v2/actions/checkin_bus         the same, and waters the tree; needs a crumb
     handed out by /crumb (else 403 with the loyalty error body)
"Today" is the server's UTC date, or --now (epoch seconds). State lives in memory.
Usage: python3 loyalty_server.py [--port N] [--data FILE] [--now T]   (prints "PORT <n>")
"""
import argparse
import json
import os
import secrets
import threading
import time
from json_http import JsonHandler, png, serve
from urllib.parse import urlparse

DATA = {}
STATE = {'counts': {}, 'watered': {}, 'crumbs': set(), 'now': None}
LOCK = threading.Lock()


def today():
    return time.strftime('%Y-%m-%d', time.gmtime(STATE['now'] or time.time()))


def challenge(base, tree):
    b = tree['badge']
    description = json.dumps({'shortDesc': b['shortDesc'], 'desc': b['desc'], 'greetings': b['greetings']})
    count = STATE['counts'][tree['tag']]
    return {'currentExecutionTimes': count, 'maxExecutionTimes': tree['max'], 'defaultChallengeLevelId': tree['id'],
            'state': 'ONGOING' if count < tree['max'] else 'ENDED', 'name': tree['name'], 'tag': tree['tag'],
            'degree': tree['degree'],
            'challengeLevels': [{'degree': tree['degree'], 'rewardBadges': [
                {'description': description, 'name': b['name'], 'icons': [{'url': base + b['icon']}], 'id': b['id']}]}]}


def measured_tag(measurement):
    """The app names the tree as a JSON object {"tree": tag}; a plain tag is taken as it is."""
    try:
        return json.loads(measurement).get('tree')
    except (TypeError, ValueError, AttributeError):
        return measurement


def waterable(tag):
    tree = next((t for t in DATA['trees'] if t['tag'] == tag), None)
    return tree is not None and STATE['counts'][tag] < tree['max'] and STATE['watered'].get(tag) != today()


class Handler(JsonHandler):

    def do_GET(self):
        path = urlparse(self.path).path
        base = 'http://%s:%d' % self.server.server_address[:2]
        with LOCK:
            if path.endswith('/api/membership/v2/challengeSet/checkin_bus'):
                return self.reply(200, {'challenges': [challenge(base, t) for t in DATA['trees']]})
            if path.endswith('/api/membership/v2/tos'):
                return self.reply(200, dict(DATA['tos'], url=base + DATA['tos']['url']))
            if path.endswith('/api/membership/v2/crumb'):
                crumb = secrets.token_hex(8)
                STATE['crumbs'].add(crumb)
                return self.reply(200, {'crumb': crumb})
            badge = next((t['badge'] for t in DATA['trees'] if t['badge']['icon'] == path), None)
        if badge:
            image = png(48, 48, [b'\x00' + bytes.fromhex(badge['color']) * 48] * 48)
            self.send_response(200)
            self.send_header('Content-Type', 'image/png')
            self.send_header('Content-Length', str(len(image)))
            self.end_headers()
            return self.wfile.write(image)
        self.reply(404, {'error': {'message': 'no endpoint ' + path, 'code': 404}})

    def do_POST(self):
        path = urlparse(self.path).path
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        except ValueError:
            return self.reply(400, {'error': {'message': 'body is not JSON', 'code': 400}})
        tag = measured_tag(body.get('measurementId'))
        with LOCK:
            if path.endswith('/actions/checkin_bus/dryrun'):
                return self.reply(200, {'completedChallengeCount': 1 if waterable(tag) else 0})
            if path.endswith('/actions/checkin_bus'):
                if body.get('crumb') not in STATE['crumbs']:
                    return self.reply(403, {'error': {'message': 'invalid crumb', 'code': 403}})
                STATE['crumbs'].discard(body['crumb'])
                if not waterable(tag):
                    return self.reply(200, {'completedChallengeCount': 0})
                STATE['counts'][tag] += 1
                STATE['watered'][tag] = today()
                return self.reply(200, {'completedChallengeCount': 1})
        self.reply(404, {'error': {'message': 'no endpoint ' + path, 'code': 404}})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'loyalty.json'))
    parser.add_argument('--now', type=float, default=None)
    args = parser.parse_args()
    DATA.update(json.load(open(args.data)))
    STATE['now'] = args.now
    STATE['counts'] = {t['tag']: t['current'] for t in DATA['trees']}
    serve(Handler, args.port)


if __name__ == '__main__':
    main()
