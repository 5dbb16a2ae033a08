#!/usr/bin/env python3
# A stand-in for the app store's backend server (the real one cannot be had).
# It serves the data that the app's DataHelper asks for, from store_data.json
# beside this script.
#   python3 stubs/store_server.py [port]      (default port 18930, binds 127.0.0.1)
# Every URL in an answer is built from the request's Host header, so it follows
# the host and port the server was reached on.
import hashlib, json, os, re, struct, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE_SIZE = 10
# APKs go out in 64 KiB chunks with a 0.05 s pause between them (~1.3 MB/s), pacing
# them like a slow mobile link so a client can show progress and pause mid-way.
CHUNK, PAUSE = 64 * 1024, 0.05

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "store_data.json"), encoding="utf-8") as f:
    APPS = json.load(f)["apps"]
BY_ID = {a["id"]: a for a in APPS}
BY_PKG = {a["packageName"]: a for a in APPS}


def by_downloads(apps):
    return sorted(apps, key=lambda a: -a["downloads"])


def png(w, h, seed):
    rgb = hashlib.md5(seed.encode()).digest()[:3]
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\0" + rgb * w) * h)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body, ctype, headers=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def not_found(self):
        self.json({"error": "not found"}, 404)

    def info(self, a):
        return {"id": a["id"], "displayName": a["displayName"], "packageName": a["packageName"],
                "publisherName": a["publisherName"], "icon": "%s/icon/%s.png" % (self.base, a["id"]),
                "url": "%s/apk/%s.apk" % (self.base, a["packageName"]), "versionName": a["versionName"],
                "apkSize": a["apkSize"], "ratingScore": float(a["ratingScore"])}

    def paged(self, apps):
        start = self.page * PAGE_SIZE
        return [self.info(a) for a in apps[start:start + PAGE_SIZE]]

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            self.page = max(0, int(q.get("page", 0)))
        except ValueError:
            self.page = 0
        self.base = "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        path = url.path
        name = path.split("/")[1]
        route = getattr(self, "r_" + name, None)
        if route is None or (name not in ("apk", "icon", "shot") and path != "/" + name):
            return self.not_found()
        try:
            route(path, q)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def r_list(self, path, q):
        kind, t = q.get("kind"), q.get("type")
        apps = [a for a in APPS if not t or a["typeID"] == t]
        if kind == "featured":
            return self.json({"appinfos": [self.info(a) for a in apps if a["featured"]]})
        if kind == "ranking":
            return self.json({"appinfos": self.paged(by_downloads(apps))})
        if kind == "newest":
            return self.json({"appinfos": self.paged(sorted(apps, key=lambda a: -a["updateTime"]))})
        self.not_found()

    def r_samedev(self, path, q):
        app = BY_ID.get(q.get("id"))
        if not app:
            return self.not_found()
        same = [a for a in APPS if a["publisherName"] == app["publisherName"]]
        self.json({"appinfos": self.paged(by_downloads(same))})

    def r_search(self, path, q):
        k = q.get("keyword", "").lower()
        found = [a for a in APPS if k and k in a["displayName"].lower()]
        self.json({"appinfos": self.paged(by_downloads(found))})

    def r_detail(self, path, q):
        app = BY_ID.get(q.get("id")) or BY_PKG.get(q.get("package"))
        if not app:
            return self.not_found()
        d = self.info(app)
        related = [a for a in APPS if a["typeID"] == app["typeID"] and a is not app]
        d.update(introduction=app["introduction"], changeLog=app["changeLog"], updateTime=app["updateTime"],
                 downloads=app["downloads"],
                 screenshot=["%s/shot/%s-%d.png" % (self.base, app["id"], n) for n in range(app["screenshots"])],
                 relateAppInfoList=[self.info(a) for a in by_downloads(related)[:PAGE_SIZE]])
        self.json(d)

    def r_comments(self, path, q):
        app = BY_ID.get(q.get("id"))
        if not app:
            return self.not_found()
        cs = sorted(app["comments"], key=lambda c: -c[1])
        keys = ("nickname", "updateTime", "device", "commentValue", "versionName", "pointValue")
        start = self.page * PAGE_SIZE
        points = [c[5] for c in cs]
        d = {"list": [dict(zip(keys, c)) for c in cs[start:start + PAGE_SIZE]], "pointCount": len(cs),
             "score": round(sum(points) / len(points), 1) if points else 0}
        for n in range(1, 6):
            d["point%dCount" % n] = sum(1 for p in points if min(5, max(1, int(p + 0.5))) == n)
        self.json(d)

    def r_icon(self, path, q):
        m = re.fullmatch(r"/icon/(\w+)\.png", path)
        if not m or m.group(1) not in BY_ID:
            return self.not_found()
        self.send(200, png(48, 48, m.group(1)), "image/png")

    def r_shot(self, path, q):
        m = re.fullmatch(r"/shot/(\w+)-(\d+)\.png", path)
        if not m or m.group(1) not in BY_ID or int(m.group(2)) >= BY_ID[m.group(1)]["screenshots"]:
            return self.not_found()
        self.send(200, png(90, 160, m.group(1)), "image/png")

    def r_apk(self, path, q):
        m = re.fullmatch(r"/apk/(.+)\.apk", path)
        app = m and BY_PKG.get(m.group(1))
        if not app:
            return self.not_found()
        size = app["apkSize"]
        r = re.match(r"bytes=(\d+)-", self.headers.get("Range", ""))
        start = int(r.group(1)) if r else 0
        if start >= size and r:
            return self.send(416, b"", "text/plain", [("Content-Range", "bytes */%d" % size)])
        self.send_response(206 if r else 200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(size - start))
        if r:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, size - 1, size))
        self.end_headers()
        # Content: the package name's SHA-256 repeated; byte i is pattern[i % 32].
        pattern = hashlib.sha256(app["packageName"].encode()).digest()
        block = pattern * (CHUNK // len(pattern) + 1)
        pos = start
        while pos < size:
            n = min(CHUNK, size - pos)
            off = pos % len(pattern)
            self.wfile.write(block[off:off + n])
            pos += n
            if pos < size:
                time.sleep(PAUSE)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18930
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("store stub serving on http://127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
