"""Small working replacement of the podcast server for tests and the start command.

Answers the saved queries the app's PodcastApiClient sends
(GET /api/v1/gql/saved_query?id=podcastDiscover|episode|podcasts|podcastSearch|my-following&...)
from stubs/data/podcasts.json, and each episode's audio (GET /audio/<podcast>/<episode>.wav): silent
16-bit mono PCM in a WAV file as long as the episode's duration, with byte ranges. Usage: python3 podcast_server.py [port] (0 picks a free port);
the chosen port is printed on the first line of stdout.
"""
import json
import os
import re
import struct
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'podcasts.json')))
PODCASTS = {p['id']: p for p in DATA['podcasts']}


def base_url(handler):
    return 'http://%s:%d' % handler.server.server_address[:2]


def episode_json(handler, podcast, episode):
    base = base_url(handler)
    return {
        'id': episode['id'], 'title': episode['title'], 'artistName': podcast['artistName'],
        'audioType': 'audio/wav', 'audioUrl': '%s/audio/%s/%s.wav' % (base, podcast['id'], episode['id']),
        'duration': episode['duration'], 'explicit': podcast['explicit'],
        'url': '%s/podcast/%s/%s' % (base, podcast['id'], episode['id']),
        'description': episode['description'], 'publishDate': episode['publishDate'],
        'cover': base + podcast['cover'], 'podcastId': podcast['id'],
        'podcast': {'title': podcast['title']},
    }


AUDIO_RATE = 8000


def wav_header(seconds):
    data = seconds * AUDIO_RATE * 2
    return (b'RIFF' + struct.pack('<I', 36 + data) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, AUDIO_RATE, AUDIO_RATE * 2, 2, 16) +
            b'data' + struct.pack('<I', data))


def page(items, offset, limit):
    end = offset + limit
    nxt = str(end) if end < len(items) else ''
    return items[offset:end], {'resultsTotal': len(items), 'nextOffset': nxt}


def podcast_json(handler, podcast, offset=None, limit=None, with_episodes=False):
    base = base_url(handler)
    out = {k: podcast[k] for k in ('id', 'title', 'artistName', 'description', 'explicit')}
    out.update({'feedUrl': base + podcast['feedUrl'], 'url': base + podcast['url'], 'cover': base + podcast['cover']})
    if with_episodes:
        episodes, pagination = page(podcast['episodes'], offset or 0, limit or len(podcast['episodes']))
        out['episodesResult'] = {'episodes': [episode_json(handler, podcast, e) for e in episodes],
                                 'pagination': pagination}
    return out


def find_episode(podcast_id, episode_id):
    podcast = PODCASTS.get(podcast_id)
    if podcast is None:
        return None, None
    for e in podcast['episodes']:
        if e['id'] == episode_id:
            return podcast, e
    return podcast, None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def send_json(self, code, body):
        data = json.dumps(body).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_audio(self, seconds):
        header = wav_header(seconds)
        total = len(header) + seconds * AUDIO_RATE * 2
        ranged = re.match(r'bytes=(\d+)-(\d*)$', self.headers.get('Range', ''))
        start = int(ranged.group(1)) if ranged else 0
        end = min(int(ranged.group(2) or total - 1), total - 1) if ranged else total - 1
        if start >= total:
            self.send_response(416)
            self.send_header('Content-Range', 'bytes */%d' % total)
            self.end_headers()
            return
        self.send_response(206 if ranged else 200)
        self.send_header('Content-Type', 'audio/wav')
        self.send_header('Accept-Ranges', 'bytes')
        self.send_header('Content-Length', str(end - start + 1))
        if ranged:
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, total))
        self.end_headers()
        pos = start
        try:
            if pos < len(header):
                self.wfile.write(header[pos:end + 1])
                pos = len(header)
            silence = bytes(65536)
            while pos <= end:
                n = min(len(silence), end + 1 - pos)
                self.wfile.write(silence[:n])
                pos += n
        except (BrokenPipeError, ConnectionResetError):
            pass

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        audio = re.match(r'/audio/([^/]+)/([^/]+)\.wav$', url.path)
        if audio:
            episode = find_episode(audio.group(1), audio.group(2))[1]
            if episode is None:
                return self.send_json(404, {'error': 'no such episode'})
            return self.send_audio(int(episode['duration']))
        if url.path != '/api/v1/gql/saved_query':
            return self.send_json(404, {'error': 'not found'})
        query = q.get('id')
        try:
            if query == 'podcastDiscover':
                return self.discover(q)
            if query == 'episode':
                podcast, episode = find_episode(q.get('podcastId'), q.get('episodeId'))
                if episode is None:
                    return self.send_json(404, {'error': 'no such episode'})
                return self.send_json(200, {'data': {'result': episode_json(self, podcast, episode)}})
            if query == 'podcasts':
                podcast = PODCASTS.get(q.get('podcastId'))
                if podcast is None:
                    return self.send_json(404, {'error': 'no such podcast'})
                with_episodes = 'episodes' in q.get('includedFields', '').split(',')
                body = podcast_json(self, podcast, int(q.get('offset') or 0), int(q.get('limit') or 50), with_episodes)
                return self.send_json(200, {'data': {'podcast': body}})
            if query == 'podcastSearch':
                term = q.get('q', '').lower()
                hits = [p for p in DATA['podcasts'] if term in p['title'].lower() or term in p['artistName'].lower()]
                items, pagination = page(hits, int(q.get('offset') or 0), 20)
                return self.send_json(200, {'data': {'result': {
                    'results': [{'data': podcast_json(self, p)} for p in items], 'pagination': pagination}}})
            if query == 'my-following':
                followed = [PODCASTS[i] for i in DATA['following'] if i in PODCASTS]
                if q.get('types') and 'podcast' not in q['types'].split(','):
                    followed = []
                offset, count = int(q.get('offset') or 0), int(q.get('count') or 20)
                items = [{'id': p['id'], 'type': 'podcast', 'displayName': p['title'], 'alias': p['id'],
                          'imageUrl': base_url(self) + p['cover'], 'followingCount': len(followed),
                          'notificationFrequency': 'NEVER'} for p in followed[offset:offset + count]]
                return self.send_json(200, {'data': {'myFollowing': {
                    'items': items, 'nextOffset': offset + len(items), 'total': len(followed)}}})
        except ValueError:
            return self.send_json(400, {'error': 'bad parameter'})
        return self.send_json(400, {'error': 'unknown query'})

    def discover(self, q):
        modules = DATA['discover']
        count = int(q['showModule']) if 'showModule' in q else len(modules)
        out = []
        for m in modules[:count]:
            module = {'type': m['type'], 'id': m['id'], 'title': m['title']}
            if m['type'] == 'Playlist':
                episodes = []
                for pid, eid in m['episodes']:
                    podcast, episode = find_episode(pid, eid)
                    if episode is not None:
                        episodes.append(episode_json(self, podcast, episode))
                module['episodesResult'] = {'episodes': episodes,
                                            'pagination': {'resultsTotal': len(episodes), 'nextOffset': ''}}
            else:
                module['podcastsResult'] = {'podcasts': [{'data': podcast_json(self, PODCASTS[p])}
                                                         for p in m['podcasts'] if p in PODCASTS]}
            out.append(module)
        self.send_json(200, {'data': {'result': {'modules': out}}})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
