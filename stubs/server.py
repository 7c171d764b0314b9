"""Stand-in for the video server, which can't be had: python3 stubs/server.py PORT KEY LIMIT_BYTES FOLDER"""
import itertools, json, os, sys, threading, time, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

port, key, limit, folder = sys.argv[1:5]
os.makedirs(folder, exist_ok=True)
os.chdir(folder)
videos, ids = {}, itertools.count()


def waiting():
    return [v for v in list(videos.values()) if v['status'] == 'queued']


def work():
    while True:
        time.sleep(0.2)
        for v in waiting()[:1]:
            v['status'] = 'downloading'
            try:
                with urllib.request.urlopen(v['url']) as r, open(v['id'] + '.mp4', 'wb') as f:
                    size = r.length
                    while chunk := r.read(1 << 16):
                        f.write(chunk)
                        v.update(filesize=f.tell(), progress=f.tell() * 100 // size if size else 0)
                v.update(status='ready', progress=100)
                urllib.request.urlretrieve(os.path.splitext(v['url'])[0] + '.jpg', v['id'] + '.jpg')
                v['has_thumb'] = True
            except Exception as e:
                if v['status'] != 'ready':
                    v.update(status='error', error=str(e))


class Handler(BaseHTTPRequestHandler):
    def answer(self, obj, code=200):
        self.send_response(code)
        self.end_headers()
        self.wfile.write(obj if type(obj) is bytes else json.dumps(obj).encode())

    def route(self):
        u = urlparse(self.path)
        _, _, what, *rest = u.path.split('/')
        body = json.loads(self.rfile.read(int(self.headers['Content-Length'] or 0)) or '{}')
        if self.headers['Authorization'] != 'Bearer ' + key and (rest[1:] != ['thumb'] or parse_qs(u.query).get('token') != [key]):
            return self.answer({'detail': 'Неверный ключ'}, 401)
        if what == 'stats':
            return self.answer({'used_bytes': sum(map(os.path.getsize, os.listdir())), 'limit_bytes': int(limit)})
        if not rest and self.command == 'GET':
            queue = waiting()
            return self.answer({'videos': [dict(v, queue_position=queue.index(v) + 1 if v in queue else None)
                                           for v in list(videos.values())]})
        if not rest:
            url = urlparse(body['url'])
            v = next((v for v in list(videos.values()) if v['url'] == body['url']), None) or dict(
                id=str(next(ids)), url=body['url'], status='queued', title=os.path.basename(url.path), source=url.hostname)
            videos[v['id']] = v
            return self.answer(v)
        v = videos[rest[0]]
        if rest[1:] == ['retry']:
            videos[v['id']] = videos.pop(v['id'])  # to the end of the queue
            v.update(status='queued', error=None)
        elif self.command == 'DELETE':
            del videos[v['id']]
            for name in os.listdir():
                if name.split('.')[0] == v['id']:
                    os.remove(name)
        elif self.command == 'PATCH':
            v.update({k: body[k] for k in ('position_ms', 'watched', 'pinned') if k in body})
        else:
            with open(v['id'] + ('.mp4' if rest[1] == 'file' else '.jpg'), 'rb') as f:
                return self.answer(f.read())
        self.answer(v)

    do_GET = do_POST = do_DELETE = do_PATCH = route


threading.Thread(target=work, daemon=True).start()
ThreadingHTTPServer(('127.0.0.1', int(port)), Handler).serve_forever()
