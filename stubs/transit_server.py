#!/usr/bin/env python3
"""Replacement of the transit server for tests and local runs (stand-in, not the real service).

Serves routes, stops, path lines, arrival estimates, bus positions, trip regions, the routes passing
a place, the stops near it, the region check, route ratings and each language's bus database (an SQLite
file, deflated, with its version and the data key that names where it lies), computed from the files in
stubs/data and the request. Buses leave the first stop of each path every `headway` seconds between the
service's first and last departure and move at `speed` metres a second, so estimates and positions follow
the server's clock.

    python3 stubs/transit_server.py [--port N] [--data DIR] [--now EPOCH_SECONDS]

--now answers as if it were always that moment (tests); without it the server follows the clock.

Prints "listening on http://127.0.0.1:PORT/" once ready. Port 0 (the default) takes a free one.
Other parts add endpoints with @route(method, regex) on a function (data, match, request).
Paths none of them answers go to rail_server's rail and directions endpoints, so one base URL serves both.
"""
import argparse
import gzip
import hashlib
import io
import json
import math
import os
import re
import sqlite3
import sys
import tempfile
import time
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote
from xml.sax.saxutils import escape, quoteattr

import rail_server
import json_http

ROUTES = []
DWELL = 20


def route(method, pattern):
    def register(fn):
        ROUTES.append((method, re.compile(pattern + r"$"), fn))
        return fn
    return register


class Request:
    def __init__(self, q, body, client, base):
        self.q, self.body, self.client, self.base = q, body, client, base


class Reply:
    def __init__(self, status, body, content_type="application/xml", encoding=None):
        self.status, self.body, self.content_type, self.encoding = status, body, content_type, encoding


def xml(body, compress="deflate"):
    raw = ('<?xml version="1.0" encoding="utf-8"?>' + body).encode("utf-8")
    if compress == "deflate":
        return Reply(200, zlib.compress(raw), "application/octet-stream")
    if compress == "gzip":
        return Reply(200, gzip.compress(raw), "application/octet-stream")
    return Reply(200, raw)


def js(obj, status=200):
    return Reply(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json")


def not_found(what):
    return Reply(404, what.encode("utf-8"), "text/plain")


def attrs(**kv):
    return "".join(" %s=%s" % (k, quoteattr(str(v))) for k, v in kv.items() if v is not None)


def text(value, lang):
    if isinstance(value, dict):
        return value.get(lang) or value.get("zh") or next(iter(value.values()))
    return value


class Data:
    def __init__(self, folder, start):
        self.folder = folder
        self.start = start

    def load(self, name):
        with open(os.path.join(self.folder, name), encoding="utf-8") as f:
            return json.load(f)

    def now(self):
        return self.start if self.start else time.time()

    def routes(self):
        return self.load("routes.json")

    def find_route(self, key):
        for r in self.routes()["routes"]:
            if r["key"] == key:
                return r
        return None


def clock(hhmm):
    h, m = hhmm.split(":")
    return int(h) * 3600 + int(m) * 60


def metres(a, b):
    dy = (a["lat"] - b["lat"]) * 111320.0
    dx = (a["lon"] - b["lon"]) * 111320.0 * math.cos(math.radians((a["lat"] + b["lat"]) / 2))
    return math.hypot(dx, dy)


def offsets(path, speed):
    """Seconds from the path's first stop to each stop."""
    out, t = [0.0], 0.0
    stops = path["stops"]
    for a, b in zip(stops, stops[1:]):
        t += metres(a, b) / speed + DWELL
        out.append(t)
    return out


class Schedule:
    """Departures of one path on the service day that holds `now`."""

    def __init__(self, data, r, path):
        service = data.routes()["service"]
        self.r, self.path = r, path
        self.tz = service.get("tz", 0) * 3600
        self.first = clock(r.get("first", service["first"]))
        self.last = clock(r.get("last", service["last"]))
        self.headway = r["headway"]
        self.offsets = offsets(path, r["speed"])
        local = data.now() + self.tz
        self.midnight = local - (local % 86400)
        self.local = local % 86400

    def departures(self):
        return range(0, (self.last - self.first) // self.headway + 1)

    def departure(self, k):
        return self.first + k * self.headway

    def bus_of(self, k):
        fleet = self.r["fleet"]
        return fleet[(2 * k + self.path["id"]) % len(fleet)]

    def next_arrival(self, index):
        """(k, seconds until the bus of departure k reaches stop `index`), or None after service."""
        t = self.offsets[index]
        for k in self.departures():
            arrival = self.departure(k) + t
            if arrival >= self.local:
                return k, arrival - self.local
        return None

    def hhmm(self, seconds_of_day):
        s = int(seconds_of_day) % 86400
        return "%02d:%02d" % (s // 3600, (s % 3600) // 60)


def route_md5(r):
    return r.get("md5") or hashlib.md5(json.dumps(r, sort_keys=True).encode("utf-8")).hexdigest()


@route("GET", r"/bustracker/routes/(\d+)(?:_(\w+))?\.dat")
def get_route(data, m, req):
    r = data.find_route(int(m.group(1)))
    if r is None:
        return not_found("no route %s" % m.group(1))
    lang = m.group(2) or "zh"
    out = ["<root%s>" % attrs(md5=route_md5(r))]
    out.append("<r%s>" % attrs(key=r["key"], id=r["id"], nm=text(r["name"], lang), desc=text(r["desc"], lang),
                              cate=r["cate"], seq=r["seq"], prov=r["provider"]))
    for p in r["paths"]:
        out.append("<p%s>" % attrs(id=p["id"], nm=text(p["name"], lang)))
        for i, s in enumerate(p["stops"]):
            out.append("<s%s/>" % attrs(id=s["id"], nm=text(s["name"], lang), seq=i + 1, lon=s["lon"], lat=s["lat"]))
        out.append("</p>")
    out.append("</r></root>")
    return xml("".join(out))


@route("GET", r"/bustracker/routeinfo/(\d+)(?:_(\w+))?\.html")
def get_route_info(data, m, req):
    """The route information page the in-app browser opens: name, description, paths and their stops."""
    r = data.find_route(int(m.group(1)))
    if r is None:
        return not_found("no route %s" % m.group(1))
    lang = m.group(2) or "zh"
    body = ["<html><head><title>%s</title></head><body>" % escape(text(r["name"], lang)),
            "<h1>%s</h1><p>%s</p>" % (escape(text(r["name"], lang)), escape(text(r["desc"], lang)))]
    for p in r["paths"]:
        body.append("<h2>%s</h2><ol>%s</ol>" % (escape(text(p["name"], lang)),
                                               "".join("<li>%s</li>" % escape(text(s["name"], lang)) for s in p["stops"])))
    body.append("</body></html>")
    return Reply(200, "".join(body).encode("utf-8"), "text/html; charset=utf-8")


@route("GET", r"/bustracker/data/[^/]+\.md5")
def get_route_keys(data, m, req):
    """The key, provider, md5 and name of every route, for the database update."""
    rows = "".join("<r%s/>" % attrs(key=r["key"], provider=r["provider"], md5=route_md5(r), name=r["name"])
                   for r in data.routes()["routes"])
    return xml("<root>%s</root>" % rows)


@route("GET", r"/bustracker/data/\w+_data\.txt")
def get_data_key(data, m, req):
    """Where the language databases lie: the base URL of their version and database files."""
    return Reply(200, (req.base + "bustracker/data/").encode("utf-8"), "text/plain")


@route("GET", r"/bustracker/data/\w+_md5_(zh|en)\.txt")
def get_data_version(data, m, req):
    return Reply(200, str(data.routes()["version"]).encode("utf-8"), "text/plain")


@route("GET", r"/bustracker/data/\w+_md5_(zh|en)\.gz")
def get_language_database(data, m, req):
    """The bus database in the language asked for: an SQLite file of routes, paths and stops, deflated."""
    lang = m.group(1)
    with tempfile.TemporaryDirectory() as folder:
        name = os.path.join(folder, "bus.sqlite")
        db = sqlite3.connect(name)
        db.executescript("create table routes(provider text, hash_md5 text, route_key integer primary key, route_id integer,"
                         " route_name text, description text, category text, sequence integer, rtrip integer,"
                         " official_route_name text);"
                         "create table paths(route_key integer, path_id integer, path_name text);"
                         "create table stops(route_key integer, path_id integer, stop_id integer, stop_name text,"
                         " sequence integer, lon real, lat real);"
                         "create table station_providers(provider_id integer, provider_type integer, provider_name_zh text,"
                         " provider_name_en text, logo text);"
                         "create table airport_information(airport_id integer, airport_code text, airport_name text);"
                         "create table airport_route(airport_code text, provider text, route_key integer, route_name text,"
                         " description text);")
        for r in data.routes()["routes"]:
            db.execute("insert into routes values(?,?,?,?,?,?,?,?,?,?)",
                       (r["provider"], route_md5(r), r["key"], r["id"], text(r["name"], lang), text(r["desc"], lang),
                        r["cate"], r["seq"], 0, text(r["name"], lang)))
            for p in r["paths"]:
                db.execute("insert into paths values(?,?,?)", (r["key"], p["id"], text(p["name"], lang)))
                db.executemany("insert into stops values(?,?,?,?,?,?,?)",
                               [(r["key"], p["id"], s["id"], text(s["name"], lang), i + 1, s["lon"], s["lat"])
                                for i, s in enumerate(p["stops"])])
        db.executemany("insert into station_providers values(?,?,?,?,?)",
                       [(p["id"], p["type"], p["zh"], p["en"], "") for p in data.routes()["providers"]])
        for a in data.routes()["airports"]:
            db.execute("insert into airport_information values(?,?,?)", (a["id"], a["code"], text(a["name"], lang)))
            db.executemany("insert into airport_route values(?,?,?,?,?)",
                           [(a["code"], r["provider"], r["key"], text(r["name"], lang), text(r["desc"], lang))
                            for r in a["routes"]])
        db.commit()
        db.close()
        with open(name, "rb") as f:
            return Reply(200, zlib.compress(f.read()), "application/octet-stream")


def encode_polyline(points):
    def enc(v):
        v = ~(v << 1) if v < 0 else v << 1
        s = ""
        while v >= 0x20:
            s += chr((0x20 | (v & 0x1f)) + 63)
            v >>= 5
        return s + chr(v + 63)
    out, plat, plon = "", 0, 0
    for lat, lon in points:
        ilat, ilon = int(round(lat * 1e5)), int(round(lon * 1e5))
        out += enc(ilat - plat) + enc(ilon - plon)
        plat, plon = ilat, ilon
    return out


@route("GET", r"/bustracker/line/(\d+)\.line")
def get_line(data, m, req):
    r = data.find_route(int(m.group(1)))
    if r is None:
        return not_found("no route %s" % m.group(1))
    lines = "".join("<line%s/>" % attrs(path=p["id"], coords=encode_polyline([(s["lat"], s["lon"]) for s in p["stops"]]))
                    for p in r["paths"])
    return xml("<root>%s</root>" % lines)


@route("GET", r"/api/route/(\d+)")
def get_estimates(data, m, req):
    r = data.find_route(int(m.group(1)))
    if r is None:
        return not_found("no route %s" % m.group(1))
    buses = data.routes()["buses"]
    out = ["<r%s>" % attrs(md5=route_md5(r))]
    for p in r["paths"]:
        sch = Schedule(data, r, p)
        for i, s in enumerate(p["stops"]):
            nxt = sch.next_arrival(i)
            bus = ""
            if s.get("skip"):
                sec, at = -2, ""
            elif nxt is None:
                sec, at = -3, ""
            elif nxt[0] == 0 and sch.local < sch.first:
                sec, at = -99, ""
                s = dict(s, msg=sch.hhmm(sch.departure(0) + sch.offsets[i]))
            else:
                k, sec = nxt
                sec = int(sec)
                at = sch.hhmm(sch.local + sec)
                if sch.departure(k) <= sch.local:
                    plate = sch.bus_of(k)
                    b = buses.get(plate, {})
                    bus = "<b%s/>" % attrs(id=plate, type=b.get("type", 0), note=b.get("note", 0), full=b.get("full", 0))
            out.append("<e%s>%s</e>" % (attrs(id=s["id"], sec=sec, msg=s.get("msg", ""), buf=s.get("buf", ""),
                                               lon=s["lon"], lat=s["lat"], t=at), bus))
    out.append("</r>")
    return xml("".join(out))


@route("GET", r"/api/bus/([^/.]+)(?:\.\w+)?")
def get_bus(data, m, req):
    plate = m.group(1)
    known = False
    for r in data.routes()["routes"]:
        if plate not in r["fleet"]:
            continue
        known = True
        for p in r["paths"]:
            sch = Schedule(data, r, p)
            for k in sch.departures():
                if sch.bus_of(k) != plate:
                    continue
                run = sch.local - sch.departure(k)
                if not 0 <= run <= sch.offsets[-1]:
                    continue
                stops = p["stops"]
                i = next(j for j, t in enumerate(sch.offsets) if t >= run)
                if i == 0:
                    lat, lon = stops[0]["lat"], stops[0]["lon"]
                else:
                    a, b = stops[i - 1], stops[i]
                    span = sch.offsets[i] - sch.offsets[i - 1]
                    f = min(1.0, (run - sch.offsets[i - 1]) / span)
                    lat, lon = a["lat"] + (b["lat"] - a["lat"]) * f, a["lon"] + (b["lon"] - a["lon"]) * f
                s = stops[i]
                return xml("<r>%s</r>" % ("<b%s/>" % attrs(bid=plate, key=r["key"], rid=r["id"], rzh=text(r["name"], "zh"),
                                                            pid=p["id"], pzh=text(p["name"], "zh"), sid=s["id"],
                                                            szh=text(s["name"], "zh"), lon=round(lon, 6), lat=round(lat, 6))))
    if known:
        return Reply(210, b"", "application/octet-stream")
    return not_found("no bus %s" % plate)


@route("GET", r"/bustracker/data/taiwantrip_(\w+)\.xml")
def get_trip_regions(data, m, req):
    lang = m.group(1)
    out = ["<root>"]
    for region in data.load("trips.json")["regions"]:
        out.append("<region%s>" % attrs(id=region["id"], nm=text(region["name"], lang)))
        for line in region["lines"]:
            web = "%sweb/trip/%s?lang=%s" % (req.base, line["id"], lang)
            out.append("<line%s/>" % attrs(id=line["id"], nm=text(line["name"], lang), desc=text(line["desc"], lang),
                                           ct=",".join(line["cities"]), rk=line["routeKey"], ticket=web + "&page=ticket",
                                           time=web + "&page=time", web=web))
        out.append("</region>")
    out.append("</root>")
    return xml("".join(out))


@route("GET", r"/web/trip/(\w+)")
def get_trip_page(data, m, req):
    lang = req.q.get("lang", ["zh"])[0]
    for region in data.load("trips.json")["regions"]:
        for line in region["lines"]:
            if line["id"] == m.group(1):
                r = data.find_route(line["routeKey"])
                stops = " - ".join(text(s["name"], lang) for s in r["paths"][0]["stops"]) if r else ""
                page = "<html><head><title>%s</title></head><body><h1>%s</h1><p>%s</p><p>%s</p></body></html>" % (
                    text(line["name"], lang), text(line["name"], lang), text(line["desc"], lang), stops)
                return Reply(200, page.encode("utf-8"), "text/html; charset=utf-8")
    return not_found("no line %s" % m.group(1))


def country_of(regions, client):
    for net in regions["networks"]:
        if client.startswith(net["prefix"]):
            return net["country"]
    return regions["default"]


@route("GET", r"/api/v1/gql/saved_query")
def get_region(data, m, req):
    if req.q.get("id", [""])[0] != "region-block-check":
        return js({"errors": [{"message": "unknown query"}]}, 400)
    regions = data.load("regions.json")
    country = country_of(regions, req.client)
    c = regions["countries"].get(country, {})
    return js({"data": {"regionBlockCheck": {"agent": c.get("agent"), "compliance": c.get("compliance"),
                                             "country": country, "block": c.get("block"),
                                             "blockUrl": c.get("blockUrl")}}})


PASSBY_RADIUS = 300


@route("GET", r"/api/v4/passby/(\d+)/(\w+)/([^/]+)/(-?[\d.]+)/(-?[\d.]+)")
def get_passby(data, m, req):
    """Every path that stops within PASSBY_RADIUS metres of the point, at its nearest stop there."""
    here = {"lat": float(m.group(5)), "lon": float(m.group(4))}
    lang = m.group(2)
    stops = []
    for r in data.routes()["routes"]:
        for p in r["paths"]:
            near = [s for s in p["stops"] if metres(s, here) <= PASSBY_RADIUS]
            if near:
                s = min(near, key=lambda s: metres(s, here))
                stops.append("<stop%s/>" % attrs(provider=r["provider"], routeKey=r["key"], routeName=r["name"],
                                                 pathId=p["id"], pathName=text(p["name"], lang), stopId=s["id"],
                                                 stopName=text(s["name"], lang)))
    name = unquote(m.group(3))
    return xml("<locations><location%s>%s</location></locations>" % (attrs(name=name, lat=here["lat"], lon=here["lon"]),
                                                                     "".join(stops)), "gzip")


@route("GET", r"/api/v4/nearby/(\d+)/(\w+)/(-?[\d.]+)/(-?[\d.]+)")
def get_nearby(data, m, req):
    """The stops within PASSBY_RADIUS metres of the point, one location a name, with each route calling there."""
    here = {"lat": float(m.group(4)), "lon": float(m.group(3))}
    lang = m.group(2)
    places = {}
    for r in data.routes()["routes"]:
        for p in r["paths"]:
            for s in p["stops"]:
                if metres(s, here) <= PASSBY_RADIUS:
                    place = places.setdefault(text(s["name"], lang), {"stop": s, "routes": {}})
                    place["routes"].setdefault(r["key"], r["name"])
    rows = "".join("<location%s>%s</location>" % (attrs(name=name, lat=p["stop"]["lat"], lon=p["stop"]["lon"]),
                                                  "".join("<route%s/>" % attrs(routeKey=k, routeName=n)
                                                          for k, n in p["routes"].items()))
                   for name, p in sorted(places.items(), key=lambda e: metres(e[1]["stop"], here)))
    return xml("<locations>%s</locations>" % rows, "gzip")


def metro_fares(fare, hops):
    full = 0 if hops == 0 else fare["base"] + fare["per_two_stations"] * ((hops - 1) // 2)
    return [full, int(full * fare["card"]), full // 2, fare["minutes_per_station"] * hops]


def metro_files(data, code):
    """Station table and SVG map of a line: stations left to right, fares and minutes to each."""
    metro = data.load("metro.json")
    stations = metro["lines"].get(code)
    if stations is None:
        return None
    rows = []
    for i, s in enumerate(stations):
        datas = ";".join(",".join([o["id"]] + [str(v) for v in metro_fares(metro["fare"], abs(i - j))])
                         for j, o in enumerate(stations))
        rows.append("<station%s/>" % attrs(id=s["id"], zh=s["zh"], en=s["en"], lon=s["lon"], lat=s["lat"], datas=datas,
                                             **{"disable-info-page": "true" if s.get("closed") else None}))
    width = 100 * len(stations) + 100
    xs = [100 + 100 * i for i in range(len(stations))]
    circles = "".join('<circle id=%s cx="%d" cy="100" r="15" fill="#fff" stroke="#0070bd" stroke-width="6"/>'
                      % (quoteattr("_" + s["zh"].replace("/", "_x2F_")), x) for s, x in zip(stations, xs))
    labels = {lang: "".join('<text x="%d" y="150" text-anchor="middle" font-size="14">%s</text>' % (x, escape(s[lang]))
                            for s, x in zip(stations, xs)) for lang in ("zh", "en")}
    svg = ('<svg xmlns="http://www.w3.org/2000/svg" width="%d" height="200" viewBox="0 0 %d 200">'
           '<g id="line"><path d="M%d,100 L%d,100" stroke="#0070bd" stroke-width="10"/>%s</g>'
           '<g id="中文">%s</g><g id="英文">%s</g></svg>') % (width, width, xs[0], xs[-1], circles, labels["zh"], labels["en"])
    return "<stations>%s</stations>" % "".join(rows), svg


@route("GET", r"/bustracker/metros/(\w+)_\w+_metro\.zip")
def get_metro_zip(data, m, req):
    files = metro_files(data, m.group(1))
    if files is None:
        return not_found("metro")
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w") as z:
        z.writestr(m.group(1) + "_metros.xml", '<?xml version="1.0" encoding="utf-8"?>' + files[0])
        z.writestr(m.group(1) + "_metros.svg", files[1])
    return Reply(200, out.getvalue(), "application/zip")


@route("GET", r"/bustracker/metros/(\w+)_map\.png")
def get_metro_map(data, m, req):
    """A plain picture of the line: a band with one square a station."""
    stations = data.load("metro.json")["lines"].get(m.group(1))
    if stations is None:
        return not_found("metro map")
    w, h = 100 * len(stations) + 100, 200
    xs = [100 + 100 * i for i in range(len(stations))]
    rows = []
    for y in range(h):
        row = bytearray(b"\x00")
        for x in range(w):
            dot = 85 <= y <= 115 and any(abs(x - c) <= 15 for c in xs)
            band = 95 <= y <= 105 and xs[0] <= x <= xs[-1]
            row += b"\xd0\x10\x30" if dot else b"\x80\x40\xa0" if band else b"\xff\xff\xff"
        rows.append(bytes(row))
    return png(w, h, rows)


def png(w, h, rows):
    return Reply(200, json_http.png(w, h, rows), "image/png")


RATINGS = []


def questions(data, req):
    """The rating questions of stubs/data/feedback.json, each option with the address of its picture."""
    qs = data.load("feedback.json")["questions"]
    return [dict(q, options=[dict(o, image="%sapi/feedback/v1/options/%d/%d.png" % (req.base, q["questionId"], o["ratingValue"]))
                             for o in q["options"]]) for q in qs]


@route("GET", r"/api/feedback/v1/questions")
def get_questions(data, m, req):
    return js({"questions": questions(data, req)})


@route("GET", r"/api/feedback/v1/options/(\d+)/(\d+)\.png")
def get_option_image(data, m, req):
    """A square of the option's colour."""
    for q in data.load("feedback.json")["questions"]:
        for o in q["options"]:
            if (q["questionId"], o["ratingValue"]) == (int(m.group(1)), int(m.group(2))):
                return png(48, 48, [b"\x00" + bytes.fromhex(o["color"]) * 48] * 48)
    return not_found("no option")


@route("GET", r"/api/feedback/v1/questions/(\d+)/ratingHistograms")
def get_histograms(data, m, req):
    """This service day's ratings of the route's path, one histogram a time slot of feedback.json."""
    fb = data.load("feedback.json")
    q = next((q for q in fb["questions"] if q["questionId"] == int(m.group(1))), None)
    if q is None:
        return not_found("no question")
    route_key, path_id = int(req.q["routeKey"][0]), int(req.q["pathId"][0])
    tz = data.routes()["service"].get("tz", 0) * 3600
    day = (data.now() + tz) // 86400
    starts = [clock(s["from"]) for s in fb["slots"]]
    def slot(t):
        return max([i for i, start in enumerate(starts) if (t + tz) % 86400 >= start] or [len(starts) - 1])
    mine = [r for r in RATINGS if r["questionId"] == q["questionId"] and r["routeKey"] == route_key
            and r["pathId"] == path_id and (r["at"] + tz) // 86400 == day]
    slots = []
    for i, s in enumerate(fb["slots"]):
        votes = [r["ratingValue"] for r in mine if slot(r["at"]) == i]
        slots.append({"alias": s["alias"], "isDisplay": bool(votes), "count": len(votes),
                      "histogram": [{"ratingValue": o["ratingValue"], "count": votes.count(o["ratingValue"])} for o in q["options"]]})
    return js({"isDisplay": bool(mine), "currentRatingIndex": slot(data.now()), "ratingHistograms": slots})


@route("POST", r"/api/feedback/v1/rating")
def post_rating(data, m, req):
    """Keeps a rider's answer: 404 for an unknown question, option, route, path or stop, 400 outside the path's
    service hours, 429 for a sixth rating of the route from one client in a service day."""
    r = json.loads(req.body or b"{}")
    fb = data.load("feedback.json")
    q = next((q for q in fb["questions"] if q["questionId"] == r.get("questionId")), None)
    rt = data.find_route(r.get("routeKey"))
    path = next((p for p in (rt or {}).get("paths", []) if p["id"] == r.get("pathId")), None)
    if (q is None or r.get("ratingValue") not in [o["ratingValue"] for o in q["options"]] or path is None
            or r.get("stopId") not in [s["id"] for s in path["stops"]]):
        return not_found("unknown rating")
    sch = Schedule(data, rt, path)
    if not sch.first <= sch.local <= sch.last + sch.offsets[-1]:
        return Reply(400, b"", "text/plain")
    today = [x for x in RATINGS if x["client"] == req.client and x["routeKey"] == rt["key"] and x["day"] == sch.midnight]
    if len(today) >= fb["perDay"]:
        return Reply(429, b"", "text/plain")
    RATINGS.append(dict(r, client=req.client, day=sch.midnight, at=data.now()))
    return Reply(201, b"", "text/plain")


class Handler(BaseHTTPRequestHandler):
    data = None

    def handle_any(self, method):
        parts = urlsplit(self.path)
        q = parse_qs(parts.query)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        req = Request(q, body, self.client_address[0], "http://%s/" % (self.headers.get("Host") or "127.0.0.1"))
        for m_, pattern, fn in ROUTES:
            match = pattern.match(parts.path)
            if m_ == method and match:
                reply = fn(self.data, match, req)
                break
        else:
            rail = rail_server.respond(re.sub("^/+", "/", parts.path), parts.query) if method == "GET" else None
            reply = Reply(*rail) if rail else not_found("no endpoint %s %s" % (method, parts.path))
        self.send_response(reply.status)
        self.send_header("Content-Type", reply.content_type)
        self.send_header("Content-Length", str(len(reply.body)))
        self.end_headers()
        self.wfile.write(reply.body)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def log_message(self, fmt, *args):
        sys.stderr.write("transit_server: " + fmt % args + "\n")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    ap.add_argument("--now", type=float, default=None)
    a = ap.parse_args()
    Handler.data = Data(a.data, a.now)
    with open(os.path.join(a.data, "rail.json"), encoding="utf-8") as f:
        rail_server.DATA.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
