#!/usr/bin/env python3
"""Plain stand-in for the sign-in service (the account library's token, profile, trap, account menu,
legal link, push and device calls), for tests and local runs. It is no sign-in service: it knows
the riders of stubs/data/signin.json by the id token the library holds for them and hands out
tokens that only it accepts.

POST /oauth2/get_token  form:
    grant_type=refresh_token, refresh_token=<rider's id token>
        -> a new access token, expires_in, the rider's session cookies (T, Y) as a JSON string
    grant_type=...:token-exchange, actor_token=<device secret> (the device's one secret, any rider's),
        subject_token_type ...:id_token      -> new app tokens (access, refresh, device secret, cookies)
        subject_token_type ...:refresh_token -> identity credentials (access token, cookies, tcrumb)
    an unknown token or device secret -> 400 {"error": "invalid_grant"}; another grant -> 400
    {"error": "unsupported_grant_type"}
GET  /openid/v1/userinfo  Authorization: Bearer <access token it handed out>
    -> the rider's profile (sub = guid); an unknown token -> 401
GET  /api/v1/users/me/settings/authentication/traps?isPaSupported=..  Bearer <identity token>
    -> the rider's traps (those needing a platform authenticator only when isPaSupported=true) and
       the next check time (epoch ms); an unknown token -> 401
GET  /api/v1/legal/links?intl=<region>  -> the terms and privacy links of that region (else the
       default ones) as {"response": {"links": {"utos", "privacy"}}}
GET  /account/nav/groups  Bearer <identity token> -> the rider's account menu {"groups": [...]}; else 401
POST /api/v3/services/pushSystems/disassociate  Bearer <identity token>, form appId
    -> {"guid", "appId"}: the rider's pushes to that app end (the switch and a new sign-in ask it); else 401
POST /api/v3/users/@me/devices/apps  Bearer <identity token>, JSON {deviceId, appId, ...}
    -> {"guid", "deviceId", "appId"}: the device registered for the rider; else 401
Usage: signin_server.py [--port N] [--data FILE]   (prints "PORT <n>" once listening)
"""
import argparse, json, os, secrets, threading, time
from json_http import JsonHandler, serve
from urllib.parse import parse_qs, urlparse

EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange"
DATA = {}
TOKENS = {}
LOCK = threading.Lock()


def rider_by(key, value):
    return next((r for r in DATA["riders"] if value and r[key] == value), None)


def issue(rider, kind):
    token = "%s-%s" % (kind, secrets.token_hex(8))
    with LOCK:
        TOKENS[token] = (kind, rider["guid"])
    return token


def bearer(headers, kind):
    token = (headers.get("Authorization") or "").removeprefix("Bearer ").strip()
    with LOCK:
        known = TOKENS.get(token)
    return rider_by("guid", known[1]) if known and known[0] == kind else None


def cookies(rider):
    domain = DATA["cookieDomain"]
    return json.dumps([{"name": "T", "value": rider["session"], "domain": domain},
                       {"name": "Y", "value": "y-" + rider["session"], "domain": domain}])


class Handler(JsonHandler):
    def do_POST(self):
        path = urlparse(self.path).path
        if path in ("/api/v3/services/pushSystems/disassociate", "/api/v3/users/@me/devices/apps"):
            self.app_call(path)
            return
        if path != "/oauth2/get_token":
            self.reply(404, {"error": "unknown path"})
            return
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        form = {k: v[0] for k, v in parse_qs(raw).items()}
        grant = form.get("grant_type")
        lifetime = str(DATA["lifetimeSeconds"])
        if grant == "refresh_token":
            rider = rider_by("idToken", form.get("refresh_token"))
            answer = rider and {"access_token": issue(rider, "access"), "token_type": "bearer",
                                "expires_in": lifetime, "cookies": cookies(rider)}
        elif grant == EXCHANGE:
            rider = rider_by("idToken", form.get("subject_token"))
            # The device keeps one secret for all its accounts: any of its riders' secrets will do.
            if not rider or form.get("actor_token") not in {r["deviceSecret"] for r in DATA["riders"]}:
                answer = None
            elif form.get("subject_token_type", "").endswith(":id_token"):
                answer = {"access_token": issue(rider, "access"), "refresh_token": rider["idToken"],
                          "device_secret": rider["deviceSecret"], "expires_in": lifetime,
                          "cookies": cookies(rider)}
            else:
                answer = {"access_token": issue(rider, "identity"), "device_secret": rider["deviceSecret"],
                          "expires_in": lifetime, "cookies": cookies(rider),
                          "tcrumb": "tc-%d" % (int(time.time()) // 60)}
        else:
            self.reply(400, {"error": "unsupported_grant_type"})
            return
        if answer:
            self.reply(200, answer)
        else:
            self.reply(400, {"error": "invalid_grant"})

    def app_call(self, path):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        rider = bearer(self.headers, "identity")
        if not rider:
            self.reply(401, {"error": "invalid_token"})
        elif path.endswith("/disassociate"):
            self.reply(200, {"guid": rider["guid"], "appId": parse_qs(raw).get("appId", [""])[0]})
        else:
            device = json.loads(raw or "{}")
            self.reply(200, {"guid": rider["guid"], "deviceId": device.get("deviceId"), "appId": device.get("appId")})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/openid/v1/userinfo":
            rider = bearer(self.headers, "access")
            answer = rider and {"sub": rider["guid"], "name": rider["name"], "given_name": rider["givenName"],
                                "family_name": rider["familyName"], "nickname": rider["nickname"],
                                "email": rider["email"], "verified_emails": [rider["email"]]}
        elif url.path == "/api/v1/users/me/settings/authentication/traps":
            rider = bearer(self.headers, "identity")
            pa = parse_qs(url.query).get("isPaSupported") == ["true"]
            answer = rider and {"traps": [t for t in rider.get("traps", []) if pa or not t.get("needsPlatformAuthenticator")],
                                "checkTime": int((time.time() + DATA["trapRecheckSeconds"]) * 1000)}
        elif url.path == "/api/v1/legal/links":
            links = DATA["legalLinks"]
            answer = {"response": {"links": links.get(parse_qs(url.query).get("intl", [""])[0].upper(), links["default"])}}
        elif url.path == "/account/nav/groups":
            rider = bearer(self.headers, "identity")
            answer = rider and {"groups": rider.get("groups", [])}
        else:
            self.reply(404, {"error": "unknown path"})
            return
        if answer:
            self.reply(200, answer)
        else:
            self.reply(401, {"error": "invalid_token"})

if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "signin.json"))
    args = parser.parse_args()
    DATA.update(json.load(open(args.data)))
    serve(Handler, args.port)
