#!/usr/bin/env python3
"""Stand-in for the course server of the continuing-education app (the maker's server can't be had).

Keeps its state in memory, loaded from a data folder (areas.json, users.json, courses.json,
version.json, files/). Start: python3 stubs/server/server.py [--port 8088] [--bind 127.0.0.1] [--data DIR]
GET  /areas                          -> {"areas": [area tree]}
POST /login       (form)             -> {"userId": n, "flag": "1"|"0"}   (0 = too many devices; userId 0 = refused)
GET  /courses?userId=n               -> {"userId": n, "years": [...]}
POST /syncStudyLog studyLogs=<json>  -> {"resultCode": "1"|"0", ...}
POST /sendMsg     message=<json>     -> {"resultCode": "1"|"0"}
GET  /suggestions                    -> stored suggestions
GET  /version                        -> {"versionCode", "versionName", "url"}
GET  /files/video/<cwId>/<cwId>.m3u8, /files/video/<cwId>/<cwId>_<n>.ts, /files/page/<cwId>.html,
     /files/pic/<reclassId>.png, /files/app/<package>
"""
import argparse
import hashlib
import html
import json
import os
import struct
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PARTS = 2
LOGIN_FIELDS = {1: ('username', 'password'), 2: ('idCard',), 3: ('idCard', 'realName'),
                4: ('accountantNo', 'idCard'), 5: ('username', 'idCard'), 6: ('username', 'password')}


class State:
    def __init__(self, folder):
        def load(name):
            with open(os.path.join(folder, name), encoding='utf-8') as f:
                return json.load(f)
        self.folder = folder
        self.areas = load('areas.json')
        self.users = {u['userId']: u for u in load('users.json')}
        self.classes = load('courses.json')
        self.version = load('version.json')
        self.suggestions = []
        self.lock = threading.Lock()
        self.leaves = {}
        for a in self.areas:
            for leaf in a.get('children') or [a]:
                self.leaves[leaf['areaCode']] = leaf['loginType']
        self.lectures = {}
        for rid, c in self.classes.items():
            for cw in c['lectures']:
                self.lectures[cw['cwId']] = (rid, c, cw)

    def area_json(self, a):
        kids = a.get('children') or []
        return {'areaCode': a['areaCode'], 'areaName': a['areaName'], 'loginType': a.get('loginType', 0),
                'description': a.get('description', ''), 'isLeaf': not kids,
                'chlidrens': [self.area_json(k) for k in kids]}

    def login(self, form):
        area = form.get('areaCode', '')
        fields = LOGIN_FIELDS.get(self.leaves.get(area))
        if not fields or any(not form.get(f) for f in fields):
            return {'userId': 0, 'flag': '1'}
        for u in self.users.values():
            if u['areaCode'] != area or not all(self.matches(u, f, form[f]) for f in fields):
                continue
            with self.lock:
                code = form.get('mCode', '')
                if code not in u['devices']:
                    if len(u['devices']) >= u['maxDevices']:
                        return {'userId': u['userId'], 'flag': '0'}
                    u['devices'].append(code)
            return {'userId': u['userId'], 'flag': '1'}
        return {'userId': 0, 'flag': '1'}

    @staticmethod
    def matches(user, field, value):
        stored = user.get(field)
        if stored is None:
            return False
        if field == 'password':
            stored = hashlib.md5(stored.encode('utf-8')).hexdigest()
            return stored.lower() == value.lower()
        return stored == value

    def courses(self, user, base):
        years = []
        for year in sorted(user['courses'], key=int):
            reclasses = []
            for rid in user['courses'][year]:
                c = self.classes[str(rid)]
                cws = []
                for cw in c['lectures']:
                    cid = cw['cwId']
                    cws.append({'cwId': cid, 'cwName': cw['name'], 'totalMinutes': cw['totalMinutes'],
                                'listenedMinutes': user['listened'].get(str(cid), 0),
                                'cwUrl': '%sfiles/page/%d.html' % (base, cid),
                                'cwVideoUrl': '%sfiles/video/%d/%d.m3u8' % (base, cid, cid)
                                if cw.get('video', True) else ''})
                reclasses.append({'reclassId': rid, 'reclassName': c['name'], 'teacherName': c['teacher'],
                                  'typeName': c['type'], 'picUrl': '%sfiles/pic/%s.png' % (base, rid),
                                  'cwNum': len(cws), 'cwTotalMinutes': sum(w['totalMinutes'] for w in cws),
                                  'listenedMinutes': sum(w['listenedMinutes'] for w in cws), 'cws': cws})
            years.append({'year': int(year), 'reclasses': reclasses})
        return {'userId': user['userId'], 'years': years}

    def sync(self, text):
        data = json.loads(text)
        user = self.users.get(int(data['userId']))
        if user is None:
            return {'resultCode': '0', 'message': 'unknown user'}
        own = {cw['cwId'] for rids in user['courses'].values() for rid in rids
               for cw in self.classes[str(rid)]['lectures']}
        adds = []
        for log in data.get('logs', []):
            for cw in log.get('cws', []):
                cid, mins = int(cw['id']), int(cw['listenedMinutes'])
                if cid not in own or mins < 0:
                    return {'resultCode': '0', 'message': 'not a lecture of this user: %s' % cw['id']}
                adds.append((cid, mins))
        with self.lock:
            for cid, mins in adds:
                total = self.lectures[cid][2]['totalMinutes']
                key = str(cid)
                user['listened'][key] = min(total, user['listened'].get(key, 0) + mins)
        return {'resultCode': '1', 'synced': len(adds)}

    def send_msg(self, text):
        data = json.loads(text)
        text = str(data.get('suggestion', '')).strip()
        if not text or int(data.get('userId', 0)) not in self.users:
            return {'resultCode': '0'}
        with self.lock:
            self.suggestions.append({'userId': int(data['userId']), 'suggestion': data['suggestion']})
        return {'resultCode': '1'}


def png(rgb, w=8, h=8):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def ts_part(cid, n):
    # a few MPEG-TS null packets (sync byte 0x47, PID 0x1FFF), stamped with the lecture and part
    packet = b'\x47\x1f\xff\x10' + ('cw%d part%d ' % (cid, n)).encode().ljust(184, b'\xff')
    return packet * 4


class Handler(BaseHTTPRequestHandler):
    state = None

    def base(self):
        return 'http://%s/' % (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])

    def send(self, code, body, ctype='application/json; charset=utf-8'):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def params(self):
        url = urlsplit(self.path)
        q = parse_qs(url.query)
        if self.command == 'POST':
            n = int(self.headers.get('Content-Length') or 0)
            q.update(parse_qs(self.rfile.read(n).decode('utf-8')))
        return url.path, {k: v[0] for k, v in q.items()}

    def do_GET(self):
        self.handle_request()

    do_POST = do_HEAD = do_GET

    def handle_request(self):
        st = self.state
        path, form = self.params()
        try:
            if path == '/areas':
                return self.send(200, {'areas': [st.area_json(a) for a in st.areas]})
            if path == '/login' and self.command == 'POST':
                return self.send(200, st.login(form))
            if path == '/courses':
                user = st.users.get(int(form.get('userId', 0)))
                if user is None:
                    return self.send(404, {'resultCode': '0', 'message': 'unknown user'})
                with st.lock:
                    body = st.courses(user, self.base())
                return self.send(200, body)
            if path == '/syncStudyLog' and self.command == 'POST':
                return self.send(200, st.sync(form.get('studyLogs', '')))
            if path == '/sendMsg' and self.command == 'POST':
                return self.send(200, st.send_msg(form.get('message', '')))
            if path == '/suggestions':
                return self.send(200, st.suggestions)
            if path == '/version':
                v = st.version
                return self.send(200, {'versionCode': v['versionCode'], 'versionName': v['versionName'],
                                       'url': '%sfiles/app/%s' % (self.base(), v['file'])})
            if path.startswith('/files/'):
                return self.serve_file(path[len('/files/'):].split('/'))
            self.send(404, {'resultCode': '0', 'message': 'no such path'})
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            self.send(400, {'resultCode': '0', 'message': 'bad request: %s' % e})

    def serve_file(self, parts):
        st = self.state
        kind, name = parts[0], parts[-1]
        stem, _, ext = name.rpartition('.')
        if kind == 'video' and len(parts) == 3 and parts[1].isdigit() and int(parts[1]) in st.lectures:
            cid = int(parts[1])
            cw = st.lectures[cid][2]
            if cw.get('video', True):
                secs = cw['totalMinutes'] * 60 // PARTS
                if name == '%d.m3u8' % cid:
                    lines = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-TARGETDURATION:%d' % secs,
                             '#EXT-X-MEDIA-SEQUENCE:0']
                    for n in range(PARTS):
                        lines += ['#EXTINF:%d.0,' % secs, '%d_%d.ts' % (cid, n)]
                    lines.append('#EXT-X-ENDLIST')
                    return self.send(200, ('\n'.join(lines) + '\n').encode(), 'application/vnd.apple.mpegurl')
                for n in range(PARTS):
                    if name == '%d_%d.ts' % (cid, n):
                        return self.send(200, ts_part(cid, n), 'video/mp2t')
        elif kind == 'page' and len(parts) == 2 and ext == 'html' and stem.isdigit() and int(stem) in st.lectures:
            rid, c, cw = st.lectures[int(stem)]
            body = ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body>'
                    '<h2>%s</h2><p>%s · %s · %s</p><p>时长 %s 分钟</p></body></html>'
                    % tuple(html.escape(str(x)) for x in (cw['name'], cw['name'], c['name'], c['teacher'],
                                                          c['type'], cw['totalMinutes'])))
            return self.send(200, body.encode('utf-8'), 'text/html; charset=utf-8')
        elif kind == 'pic' and len(parts) == 2 and ext == 'png' and stem in st.classes:
            h = hashlib.md5(stem.encode()).digest()
            return self.send(200, png(h[:3]), 'image/png')
        elif kind == 'app' and len(parts) == 2 and name == st.version['file']:
            with open(os.path.join(st.folder, 'files', name), 'rb') as f:
                return self.send(200, f.read(), 'application/vnd.android.package-archive')
        self.send(404, {'resultCode': '0', 'message': 'no such file'})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description='Stand-in for the course server')
    p.add_argument('--port', type=int, default=8088)
    p.add_argument('--bind', default='127.0.0.1')
    p.add_argument('--data', default=os.path.join(here, 'data'))
    a = p.parse_args()
    Handler.state = State(a.data)
    server = ThreadingHTTPServer((a.bind, a.port), Handler)
    print('course server stand-in on http://%s:%d/ (data %s)' % (a.bind, server.server_address[1], a.data), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
