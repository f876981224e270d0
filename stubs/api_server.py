#!/usr/bin/env python3
"""Stand-in for the product's own API server (which can't be had here), written from the app's callers.

Serves, from the data in stubs/data/:
  POST ws/api/mercado/login (form login, password) LoginResponse (users.json); 505 when the app's version is too old
  POST ws/api/mercado/infoapp                   the catalogue (catalogue.json) for a bearer token given at login
  POST ws/api/mercado/analytics                 keeps the events in data/events.json, answers SendEventsResponse
  GET  images/appmercado/<name>, images/appmercado/icon/<name>   the files in data/files/
Usage: python3 stubs/api_server.py PORT   (listens on 127.0.0.1)
"""
import json, os, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
API = "/ws/api/mercado/"
FILES = "/images/appmercado/"
tokens = {}


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def version(text):
    return tuple(int(p) for p in text.split(".") if p.isdigit())


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json"):
        data = json.dumps(body, ensure_ascii=False).encode() if ctype == "application/json" else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path == API + "login":
            self.login(parse_qs(body.decode()))
        elif url.path == API + "infoapp":
            if self.user() is None:
                return self.send(401, {"code": 0, "msg": "Sesión no válida"})
            self.send(200, load("catalogue.json"))
        elif url.path == API + "analytics":
            items = json.loads(body or b"{}").get("items", [])
            path = os.path.join(DATA, "events.json")
            kept = load("events.json") if os.path.exists(path) else []
            with open(path, "w", encoding="utf-8") as f:
                json.dump(kept + items, f, ensure_ascii=False, indent=1)
            self.send(200, {"result": True, "state": True, "msg": "OK", "message": "OK",
                            "items": [{"id": i + 1, "state": 1, "message": "OK"} for i in range(len(items))]})
        else:
            self.send(404, {"code": 0, "msg": "No encontrado"})

    def login(self, query):
        users = load("users.json")
        if version(self.headers.get("version", "0")) < version(users["min_version"]):
            return self.send(505, {"code": 0, "msg": "Hay una nueva versión de la aplicación",
                                   "update_link": users["update_link"]})
        login, password = query.get("login", [""])[0], query.get("password", [""])[0]
        user = next((u for u in users["users"] if u["login"] == login and u["password"] == password), None)
        if user is None:
            return self.send(401, {"code": 0, "msg": "Usuario o contraseña incorrectos"})
        token = uuid.uuid4().hex
        tokens[token] = user
        self.send(200, {"code": 1, "msg": "OK", "legal": users["legal"], "id": user["id"], "user_token": token,
                        "token": token, "tubar_login": user["tubar_login"], "tubar_email": user["tubar_email"],
                        "tubar_token": token, "contact_telephone": users["contact_telephone"]})

    def user(self):
        auth = self.headers.get("Authorization", "")
        return tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        path = unquote(urlparse(self.path).path)
        name = path[len(FILES):] if path.startswith(FILES) else ""
        file = os.path.normpath(os.path.join(DATA, "files", name))
        if not name or not file.startswith(os.path.join(DATA, "files") + os.sep) or not os.path.isfile(file):
            return self.send(404, {"code": 0, "msg": "No encontrado"})
        types = {".png": "image/png", ".pdf": "application/pdf", ".mp4": "video/mp4"}
        with open(file, "rb") as f:
            self.send(200, f.read(), types.get(os.path.splitext(file)[1], "application/octet-stream"))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("API stand-in on http://127.0.0.1:%d/" % server.server_port, flush=True)
    server.serve_forever()
