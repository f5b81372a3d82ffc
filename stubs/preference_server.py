"""Small working replacement of the preference server that keeps a signed-in rider's stop, route and
bus (tracker) groups. The rider is the session cookie T (or Y) of the request's Cookie header;
without one every endpoint answers 401 with the cookie error body.

GET  /api/common/v1/crumb                                  a fresh crumb for that rider
HEAD /api/preference/v1/apps/bustaipei/groups              X-HasUploaded: true once the rider has groups
POST /api/preference/v1/apps/bustaipei/groups              {"stop", "route", "bus"}: stores the uploaded
     groups with fresh ids and answers them
GET  .../groups/{stop|route|bus}                           the rider's groups of that kind, with items
PUT  .../groups/stop                                       replaces all stop groups
POST .../groups/{kind}  {"name"}                           a new empty group; PATCH .../{kind}/{id} renames
DELETE .../groups/{kind}/{id}                              removes the group
POST .../groups/{kind}/{id}/items  item                    adds an item; PUT replaces the group's items
PATCH/DELETE .../groups/{kind}/{id}/items/{itemId}         changes or removes one item
Mutating calls need a crumb handed out to the rider (query "crumb"), else 403 with the crumb error.
At most 50 groups of a kind (the app asks for limit=50), else 400 with the over-limit error.
State lives in memory; a rider named in --data (stubs/data/preferences.json, keyed by the session
cookie) starts with the groups given there in the upload's form, any other rider with none.
Usage: python3 preference_server.py [--port N] [--data FILE]   (prints "PORT <n>")
"""
import argparse
import itertools
import json
import os
import re
import secrets
import threading
from json_http import JsonHandler, serve
from urllib.parse import parse_qs, urlparse

PREFIX = '/api/preference/v1/apps/bustaipei/groups'
KINDS = {'stop': ('stopGroups', 'name', 'stops'), 'route': ('routeGroups', 'name', 'routes'),
         'bus': ('busGroups', 'label', 'buses')}
LIMIT = 50
USERS = {}
CRUMBS = {}
IDS = itertools.count(1)
LOCK = threading.Lock()


def error(code, message):
    return {'error': {'code': str(code), 'message': message}}


def with_ids(kind, group):
    key, label, items = KINDS[kind]
    stored = {'id': next(IDS), label: group.get(label) or group.get('name') or '', items: []}
    for item in group.get(items) or []:
        stored[items].append(dict(item, id=next(IDS)))
    return stored


def shown(kind, group):
    """A group as the app reads it, with its item counts and, for routes, each item's group id."""
    key, label, items = KINDS[kind]
    out = dict(group, **{items: [dict(i, groupId=group['id']) if kind == 'route' else i for i in group[items]]})
    if kind == 'bus':
        out.update(busCount=len(group[items]), busTotal=len(group[items]))
    return out


def stored(preference):
    """An uploaded (or seeded) preference {"stop": {"stopGroups": [..]}, "route": .., "bus": ..} with fresh ids."""
    return {k: [with_ids(k, g) for g in (preference.get(k) or {}).get(KINDS[k][0]) or []] for k in KINDS}


def listing(user, kind):
    groups = [shown(kind, g) for g in user[kind]]
    return {KINDS[kind][0]: groups, 'resultsTotal': len(groups)}


class Handler(JsonHandler):

    def rider(self):
        cookies = dict(part.strip().partition('=')[::2] for part in self.headers.get('Cookie', '').split(';') if '=' in part)
        return cookies.get('T') or cookies.get('Y')

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')

    def do_HEAD(self):
        self.handle_any('HEAD')

    def do_GET(self):
        self.handle_any('GET')

    def do_POST(self):
        self.handle_any('POST')

    def do_PUT(self):
        self.handle_any('PUT')

    def do_PATCH(self):
        self.handle_any('PATCH')

    def do_DELETE(self):
        self.handle_any('DELETE')

    def handle_any(self, method):
        url = urlparse(self.path)
        name = self.rider()
        if name is None:
            return self.reply(401, error(402, 'no session cookie'))
        with LOCK:
            if name not in USERS:
                USERS[name] = stored(SEED.get(name, {}))
            user = USERS[name]
            if url.path == '/api/common/v1/crumb' and method == 'GET':
                crumb = secrets.token_hex(8)
                CRUMBS.setdefault(name, set()).add(crumb)
                return self.reply(200, {'crumb': crumb})
            if method == 'HEAD' and url.path == PREFIX:
                uploaded = any(user[k] for k in KINDS)
                self.send_response(200)
                self.send_header('X-HasUploaded', 'true' if uploaded else 'false')
                self.send_header('Content-Length', '0')
                return self.end_headers()
            if method not in ('GET', 'HEAD'):
                crumb = parse_qs(url.query).get('crumb', [''])[0]
                if crumb not in CRUMBS.get(name, ()):
                    return self.reply(403, error(404, 'invalid crumb'))
                try:
                    data = self.body()
                except ValueError:
                    return self.reply(400, error(1, 'body is not JSON'))
            else:
                data = None
            status, answer = self.route(method, url.path, user, data)
            self.reply(status, answer)

    def route(self, method, path, user, data):
        if path == PREFIX and method == 'POST':
            uploaded = stored(data)
            if any(len(v) > LIMIT for v in uploaded.values()):
                return 400, error(407, 'over limit')
            user.update(uploaded)
            return 200, {k: listing(user, k) for k in KINDS}
        m = re.fullmatch(PREFIX + r'/(stop|route|bus)(?:/(\d+))?(/items)?(?:/(\d+))?', path)
        if not m:
            return 404, error(0, 'no endpoint ' + path)
        kind, gid, items, iid = m.group(1), m.group(2), m.group(3), m.group(4)
        key, label, item_key = KINDS[kind]
        if gid is None:
            if method == 'GET':
                return 200, listing(user, kind)
            if method == 'PUT' and kind == 'stop':
                groups = [with_ids(kind, g) for g in data.get(key) or []]
                if len(groups) > LIMIT:
                    return 400, error(407, 'over limit')
                user[kind] = groups
                return 200, listing(user, kind)
            if method == 'POST':
                if len(user[kind]) >= LIMIT:
                    return 400, error(407, 'over limit')
                group = with_ids(kind, {label: data.get('name', '')})
                user[kind].append(group)
                return 200, {'name': group[label], 'id': group['id']}
            return 405, error(0, method + ' ' + path)
        group = next((g for g in user[kind] if g['id'] == int(gid)), None)
        if group is None:
            return 404, error(405, 'no group %s' % gid)
        if not items:
            if method == 'DELETE':
                user[kind].remove(group)
                return 200, {}
            if method == 'PATCH':
                group[label] = data.get('name', group[label])
                return 200, {'name': group[label], 'id': group['id']}
            return 405, error(0, method + ' ' + path)
        if iid is None:
            if method == 'POST':
                item = dict(data, id=next(IDS))
                group[item_key].append(item)
                return 200, shown(kind, {'id': group['id'], item_key: [item]})[item_key][0]
            if method == 'PUT':
                group[item_key] = [dict(i, id=next(IDS)) for i in data.get(item_key) or []]
                return 200, shown(kind, group)
            return 405, error(0, method + ' ' + path)
        item = next((i for i in group[item_key] if i['id'] == int(iid)), None)
        if item is None:
            return 404, error(406, 'no item %s' % iid)
        if method == 'DELETE':
            group[item_key].remove(item)
            return 200, {}
        if method == 'PATCH':
            item.update(data, id=item['id'])
            return 200, item
        return 405, error(0, method + ' ' + path)


SEED = {}


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'preferences.json'))
    args = parser.parse_args()
    SEED.update(json.load(open(args.data)))
    serve(Handler, args.port)


if __name__ == '__main__':
    main()
