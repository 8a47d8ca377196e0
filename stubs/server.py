#!/usr/bin/env python3
"""Stand-in for the servers that the app talks to, which can't be had here; not the real ones.

- The guide backend (api.example, app-backend.example): JSON-RPC 2.0 over POST /guides with
  checkVersion, getArticles and getRoutesWithLocations, answered from the data files in data/
  (one per language, and version.txt), and GET /media/<file> for the photos and audio they link to.
- Google's Directions API (maps.googleapis.com, HTTPS): a plain stand-in, no routing engine. It
  walks in a straight line from origin to destination, cut into steps of at most 50 m.

The app's host names reach this machine through hosts (the JVM's jdk.net.hosts.file). On start it
makes a certificate for maps.googleapis.com in cert/ and a trust store for the JVM beside it.
Usage: stubs/server.py [HTTP_PORT HTTPS_PORT] (80 and 443 by default)."""
import json, math, os, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
STEP_METRES = 50


def load(lang):
    with open(os.path.join(HERE, "data", f"{lang}.json"), encoding="utf-8") as f:
        return json.load(f)


def version():
    with open(os.path.join(HERE, "data", "version.txt")) as f:
        return f.read().strip()


def rpc(request):
    """Returns (HTTP status, JSON-RPC response) for one JSON-RPC request."""
    method, params = request.get("method"), request.get("params") or {}
    if method == "checkVersion":
        data = {"version": version()}
    elif method in ("getArticles", "getRoutesWithLocations"):
        lang = params.get("lang")
        if lang not in ("pl", "en"):
            return 400, {"code": -32602, "message": f"Unknown language: {lang}"}
        data = load(lang)["articles" if method == "getArticles" else "routes"]
        if method == "getArticles":
            data = {"articles": data}
    else:
        return 404, {"code": -32601, "message": f"Method not found: {method}"}
    return 200, {"status": 200, "data": data}


def distance(a, b):
    """Metres between two (lat, lng) points on a sphere the size of the Earth."""
    (lat1, lng1), (lat2, lng2) = (map(math.radians, p) for p in (a, b))
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def encode_polyline(points):
    """Google's encoded polyline format: each coordinate as a delta of 1e-5 degrees in 5-bit chunks."""
    out, previous = [], (0, 0)
    for point in points:
        current = tuple(round(c * 1e5) for c in point)
        for delta in (current[0] - previous[0], current[1] - previous[1]):
            value = ~(delta << 1) if delta < 0 else delta << 1
            while value >= 0x20:
                out.append(chr((0x20 | (value & 0x1F)) + 63))
                value >>= 5
            out.append(chr(value + 63))
        previous = current
    return "".join(out)


def directions(query):
    try:
        if not query.get("key", [""])[0]:
            raise ValueError("no key")
        origin, destination = (tuple(float(c) for c in query[name][0].split(",")) for name in ("origin", "destination"))
        if len(origin) != 2 or len(destination) != 2:
            raise ValueError("a point is lat,lng")
    except (KeyError, ValueError):
        return {"status": "INVALID_REQUEST", "routes": []}
    metres = distance(origin, destination)
    count = max(1, math.ceil(metres / STEP_METRES))
    points = [tuple(o + (d - o) * i / count for o, d in zip(origin, destination)) for i in range(count + 1)]
    lat_lng = lambda p: {"lat": p[0], "lng": p[1]}
    return {"status": "OK", "routes": [{
        "bounds": {"northeast": lat_lng(tuple(map(max, origin, destination))),
                   "southwest": lat_lng(tuple(map(min, origin, destination)))},
        "legs": [{"distance": {"value": round(metres)}, "steps": [{"end_location": lat_lng(p)} for p in points[1:]]}],
        "overview_polyline": {"points": encode_polyline(points)}}]}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json"):
        if isinstance(body, dict):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if urlparse(self.path).path != "/guides":
            return self.send(404, {"error": "not found"})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.send(400, {"jsonrpc": "2.0", "id": None, "error": {"code": -32700, "message": "Parse error"}})
        status, answer = rpc(request)
        self.log_message("JSON-RPC %s %s -> %d", request.get("method"), json.dumps(request.get("params")), status)
        envelope = {"jsonrpc": "2.0", "id": request.get("id"), "result" if status == 200 else "error": answer}
        self.send(status, envelope)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/maps/api/directions/json":
            return self.send(200, directions(parse_qs(url.query)))
        name = url.path[len("/media/"):] if url.path.startswith("/media/") else ""
        path = os.path.join(HERE, "media", os.path.basename(name))
        if not name or not os.path.isfile(path):
            return self.send(404, {"error": "not found"})
        with open(path, "rb") as f:
            self.send(200, f.read(), "image/png" if name.endswith(".png") else "audio/mpeg")


def certificate():
    """A self-signed certificate for maps.googleapis.com, and a trust store holding it for the JVM."""
    folder = os.path.join(HERE, "cert")
    os.makedirs(folder, exist_ok=True)
    cert, key, store = (os.path.join(folder, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=maps.googleapis.com", "-addext", "subjectAltName=DNS:maps.googleapis.com",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", store,
                        "-storetype", "PKCS12", "-storepass", "stubstub"], check=True, capture_output=True)
    return cert, key


if __name__ == "__main__":
    http_port, https_port = (int(p) for p in sys.argv[1:3]) if len(sys.argv) > 2 else (80, 443)
    https = ThreadingHTTPServer(("127.0.0.1", https_port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*certificate())
    https.socket = context.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    print(f"stub server: http on {http_port}, https on {https_port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", http_port), Handler).serve_forever()
