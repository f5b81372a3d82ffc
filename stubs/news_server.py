"""Small working replacement of the news gateway (stream_view) for breaking news.

GET  /api/v1/gql/stream_view?id=editorial-list&listId=L&count=N&snippetCount=S  first page of list L
POST /api/v1/gql/stream_view?id=editorial-list&listId=L&snippetCount=S  body {"uuids": "...",
     "remainingCount": n}: the page after the given uuids
GET  [prefix/]api/v1/gql/stream_view?id=bus-breakingnews&listId=L&hlListId=H&count=N: the dashboard's
     breaking list with the highlighted list
Lists come from stubs/data/news.json (any listId reads the "breaking" list, hlListId the
"highlight" list); links are made absolute on this server. An unknown id answers 404.
Usage: python3 news_server.py [--port N] [--data FILE]   (prints "PORT <n>" once listening)
"""
import argparse
import json
import os
from json_http import JsonHandler, serve
from urllib.parse import parse_qs, urlparse

DATA = {}


def content(base, item):
    out = {'title': item['title'], 'pubDate': item.get('pubDate'), 'modifiedTime': item.get('modifiedTime'),
           'canonicalUrl': {'url': base + item['url']}}
    if item.get('thumb'):
        out['thumbnail'] = {'originalUrl': base + item['thumb'][0][0],
                            'resolutions': [{'url': base + u, 'width': w} for u, w in item['thumb']]}
    return out


def page(base, items, start, count):
    chunk = items[start:start + count]
    rest = items[start + count:]
    return {'stream': [{'contentType': 'ARTICLE', 'content': content(base, i)} for i in chunk],
            'pagination': {'uuids': ','.join(i['uuid'] for i in items[:start + count]),
                           'remainingCount': len(rest)}}


class Handler(JsonHandler):

    def answer(self, body):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        base = 'http://%s:%d' % self.server.server_address[:2]
        items = DATA['lists']['breaking']
        if not url.path.endswith('/api/v1/gql/stream_view'):
            return self.reply(404, {'error': 'no endpoint ' + url.path})
        count = int(q.get('count') or q.get('snippetCount') or 10)
        if q.get('id') == 'editorial-list':
            start = 0
            if body is not None:
                seen = [u for u in (body.get('uuids') or '').split(',') if u]
                start = len(seen)
            return self.reply(200, {'data': {'blendedStream': page(base, items, start, count)}})
        if q.get('id') == 'bus-breakingnews':
            hl = DATA['lists']['highlight']
            return self.reply(200, {'data': {
                'busBreakingNews': page(base, items, 0, count),
                'hlBreakingNews': {'stream': [{'content': {'title': h['title'], 'canonicalUrl': {'url': base + h['url']}}} for h in hl]}}})
        return self.reply(404, {'error': 'unknown stream id %s' % q.get('id')})

    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        try:
            self.answer(json.loads(raw or b'{}'))
        except ValueError:
            self.reply(400, {'error': 'body is not JSON'})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'news.json'))
    args = parser.parse_args()
    DATA.update(json.load(open(args.data)))
    serve(Handler, args.port)


if __name__ == '__main__':
    main()
