#!/usr/bin/env python3
"""Stand-in for the app's servers, which can't be had here.

HTTP on 127.0.0.1:80 answers for api.example, api.service.example, api.vipcard.example and
api.shopmap.example (the Host header picks the API); the IM server on 127.0.0.1:9612 plays
im.example. Companies, links, shops, company keys and the latest version come from data.json
beside this file. A sign-in code is "texted" as a file OUTBOX/<mobile>.txt, where a run or a test
reads it as the phone would read the SMS. State (users, follows, queued messages) lives in memory.
A company's message reaches a user, at once or from the queue, only while that user follows it.

usage: python3 stubs/server.py [--data FILE] [--outbox DIR]
"""
import argparse, io, json, math, os, random, re, secrets, socketserver, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, OUTBOX = {}, ''
users = {}     # mobile -> {"auth", "subs": {com_id: sub_keyword}}
codes = {}     # mobile -> the last code sent
queues = {}    # IM user -> messages waiting for that user
conns = {}     # IM user -> its connection
lock = threading.Lock()


def ok(data):
    return {'code': 'success', 'data': data}


def error(msg):
    return {'code': 'error', 'err_msg': msg}


def company(com_id):
    com = DATA['companies'][com_id]
    return {'com_id': com_id, **{k: com[k] for k in ('com_nick', 'com_logo', 'com_phone', 'com_bground')}}


def distance_km(lat1, lng1, lat2, lng2):
    dx = (lng2 - lng1) * math.cos(math.radians((lat1 + lat2) / 2)) * 111.32
    return math.hypot(dx, (lat2 - lat1) * 110.57)


def getvc(q, user, body):
    mobile = q.get('mobile', '')
    if not re.fullmatch(r'1[0-9]{10}', mobile):
        return error('手机号码错误')
    codes[mobile] = '%04d' % random.randrange(10000)
    os.makedirs(OUTBOX, exist_ok=True)
    with open(os.path.join(OUTBOX, mobile + '.txt'), 'w', encoding='utf-8') as f:
        f.write('您的验证码是' + codes[mobile])
    return ok('验证码已发送，请查收短信')


def login(q, user, body):
    try:
        form = json.loads(body)
    except ValueError:
        return error('数据格式错误')
    mobile = form.get('mobile', '')
    if not mobile or codes.get(mobile) != form.get('vcode'):
        return error('验证码错误')
    del codes[mobile]
    account = users.setdefault(mobile, {'subs': {'100000': 'subscribe'}})
    account['auth'] = secrets.token_hex(16)
    return ok({'user_mobile': mobile, 'user_auth': account['auth']})


def getsub(q, user, body):
    return ok([company(c) for c in user['subs'] if c in DATA['companies']])


def gettoken(q, user, body):
    return secrets.token_hex(16)


def getcom(q, user, body):
    if q.get('com_id') not in DATA['companies']:
        return error('商家不存在')
    return ok(company(q['com_id']))


def putsub(q, user, body):
    if q.get('com_id') not in DATA['companies']:
        return error('商家不存在')
    user['subs'][q['com_id']] = q.get('sub_keyword', '')
    return ok('关注成功')


def undosub(q, user, body):
    user['subs'].pop(q.get('com_id'), None)
    return ok('取消关注成功')


def getlink(q, user, body):
    return ok(DATA['companies'].get(q.get('com_id'), {}).get('links', []))


def getshops(q, user, body):
    com = DATA['companies'].get(q.get('com_id'))
    try:
        lat, lng = float(q['lat']), float(q['lng'])
    except (KeyError, ValueError):
        return error('位置错误')
    near = []
    for shop in (com or {}).get('shops', []):
        d = distance_km(lat, lng, float(shop['shop_lat']), float(shop['shop_lng']))
        if d <= DATA['shop_radius_km']:
            near.append((d, {**shop, 'com_nick': com['com_nick']}))
    return ok([shop for d, shop in sorted(near, key=lambda n: n[0])])


# (host, a) -> (handler, needs a signed-in user)
ROUTES = {
    ('api.example', 'getsub'): (getsub, True),
    ('api.service.example', 'getvc'): (getvc, False),
    ('api.service.example', 'login'): (login, False),
    ('api.vipcard.example', 'gettoken'): (gettoken, True),
    ('api.vipcard.example', 'getcom'): (getcom, False),
    ('api.vipcard.example', 'putsub'): (putsub, True),
    ('api.vipcard.example', 'undosub'): (undosub, True),
    ('api.vipcard.example', 'getlink'): (getlink, False),
    ('api.shopmap.example', 'getshops'): (getshops, False),
}


class Api(BaseHTTPRequestHandler):
    def do_GET(self):
        self.route(None)

    def do_POST(self):
        self.route(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'))

    def answer(self, status, body, kind):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, body):
        host = self.headers.get('Host', '').split(':')[0]
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path.startswith('/img/'):
            path = os.path.join(HERE, 'img', os.path.basename(url.path))
            if os.path.isfile(path):
                with open(path, 'rb') as f:
                    return self.answer(200, f.read(), 'image/png')
            return self.answer(404, b'', 'text/plain')
        if host == 'api.example' and url.path == '/version.php':
            latest = DATA['version']['latest']
            newer = q.get('v', '').isdigit() and int(q['v']) >= int(latest)
            return self.answer(200, b'' if newer else DATA['version']['url'].encode(), 'text/plain')
        handler, signed_in = ROUTES.get((host, q.get('a')), (None, False))
        if handler is None:
            return self.answer(404, b'', 'text/plain')
        user = users.get(self.headers.get('Wdhyk-User', ''))
        with lock:
            if signed_in and (user is None or user['auth'] != self.headers.get('Wdhyk-Auth')):
                ret = error('请重新登录') if handler is not gettoken else ''
            else:
                ret = handler(q, user, body)
        text = ret if isinstance(ret, str) else json.dumps(ret, ensure_ascii=False)
        self.answer(200, text.encode('utf-8'), 'application/json; charset=utf-8')


class Im(socketserver.StreamRequestHandler):
    """Frames both ways: a 10-digit length, then that many characters of JSON."""

    def send(self, obj):
        text = json.dumps(obj)  # non-ASCII goes out as \\uXXXX
        with self.send_lock:
            self.wfile.write(('%010d%s' % (len(text), text)).encode('ascii'))

    def handle(self):
        self.send_lock = threading.Lock()
        reader = io.TextIOWrapper(self.rfile, encoding='utf-8', newline='')
        me = None
        try:
            while True:
                head = reader.read(10)
                if len(head) < 10 or not head.isdigit():
                    break
                frame = json.loads(reader.read(int(head)))
                who, auth = frame.get('user', ''), frame.get('auth')
                account = users.get(who)
                key = DATA['companies'].get(who[4:], {}).get('key') if who.startswith('com_') else None
                if not auth or auth not in (key, account and account.get('auth')):
                    self.send({'ctrl': 'error'})
                    continue
                with lock:
                    me = who
                    conns[me] = self
                    waiting = [m for m in queues.pop(me, []) if follows(m)] if frame.get('ctrl') == 'alive' else []
                if frame.get('ctrl') == 'alive':
                    self.send({'ctrl': 'alive'})
                    if waiting:
                        self.send({'ctrl': 'recv', 'data': waiting})
                elif frame.get('ctrl') == 'send':
                    deliver(frame['data'])
        except (OSError, ValueError):
            pass
        finally:
            with lock:
                if me and conns.get(me) is self:
                    del conns[me]


def follows(msg):
    """False for a company's message to a user who doesn't follow that company."""
    sender = msg.get('from', '')
    return not sender.startswith('com_') or sender[4:] in users.get(msg.get('to'), {}).get('subs', {})


def deliver(msg):
    with lock:
        if not follows(msg):
            return
        conn = conns.get(msg.get('to'))
    try:
        if conn is None:
            raise OSError('not connected')
        conn.send({'ctrl': 'recv', 'data': [msg]})
    except OSError:
        with lock:
            queues.setdefault(msg.get('to'), []).append(msg)


def main():
    global DATA, OUTBOX
    ap = argparse.ArgumentParser()
    ap.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    ap.add_argument('--outbox', default=os.path.join('target', 'sms'))
    args = ap.parse_args()
    with open(args.data, encoding='utf-8') as f:
        DATA = json.load(f)
    OUTBOX = args.outbox
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    ThreadingHTTPServer.allow_reuse_address = True
    im = socketserver.ThreadingTCPServer(('127.0.0.1', 9612), Im)
    im.daemon_threads = True
    threading.Thread(target=im.serve_forever, daemon=True).start()
    http = ThreadingHTTPServer(('127.0.0.1', 80), Api)
    print('stand-in serving HTTP on 127.0.0.1:80 and IM on 127.0.0.1:9612', flush=True)
    http.serve_forever()


if __name__ == '__main__':
    main()
