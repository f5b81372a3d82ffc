#!/usr/bin/env python3
"""Replacement of the rail schedule and directions services for tests and local runs
(stand-in, not the real services).

Answers are computed from stubs/data/rail.json and the request:
  GET /api/tra/from/{from}/to/{to}?startDatetime&endDatetime&top&skip&datetimeTarget
      trains that stop at both stations in that order, inside the time window (on departure or
      on arrival), one page of `top` after `skip`, with the total count.
  GET /api/tra/liveboard?trainNos=a,b   delay in minutes of each listed train.
  GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng&departure_time=epoch&...
      walk to the nearest station, ride the first train after the departure time, walk on.
  GET /bustracker/trains/{region}_trains_{lang}.xml   zlib-deflated station table: train types, regions
      and stations of the railway and of the high-speed rail (names tell them apart).
  GET /bustracker/trains/{yyyyMMdd}/{stationId}_{lang}.xml   zlib-deflated timetable of that station on
      that day, both directions, railway and high-speed rail.
  GET /bustracker/trains/info/{trainNo}_{lang}.xml   zlib-deflated: one run of a train with all its stops (today).
  GET /busserver/{region}_stops.xml   zlib-deflated: bike stations with bikes and free docks, moving with the clock.
Trains leave their first station at `first` and then every `every` minutes, `count` runs, and
run at the type's speed with `dwell` minutes at each station; run i of train N is number N+2i.

    python3 stubs/rail_server.py [--port N] [--data FILE]
Prints "PORT n" once ready. Port 0 (the default) takes a free one.
"""
import argparse
import zlib
import json
import math
import re
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote
from xml.sax.saxutils import quoteattr

DATA = {}
ROUTES = []


def route(pattern):
    def register(fn):
        ROUTES.append((re.compile(pattern + r"$"), fn))
        return fn
    return register


def tz():
    sign = 1 if DATA["timezone"][0] == "+" else -1
    h, m = DATA["timezone"][1:].split(":")
    return timezone(sign * timedelta(hours=int(h), minutes=int(m)))


def parse_time(text):
    return datetime.fromisoformat(text.replace("Z", "+00:00")).astimezone(tz())


def iso(t):
    return t.isoformat(timespec="seconds")


def network(name):
    """The railway (top level of the data file) or the high-speed rail ("hsr")."""
    return DATA if name == "tra" else DATA["hsr"]


def stations_in(direction, net="tra"):
    s = network(net)["stations"]
    return s if direction == 0 else list(reversed(s))


def runs(day, net="tra"):
    """Every run of every train on the given day: (number, train, [(station, arrival, departure)])."""
    out = []
    for train in network(net)["trains"]:
        kind = network(net)["types"][train["type"]]
        h, m = map(int, train["first"].split(":"))
        start = datetime(day.year, day.month, day.day, h, m, tzinfo=tz())
        line = stations_in(train["direction"], net)
        for i in range(train["count"]):
            t0 = start + timedelta(minutes=train["every"] * i)
            stops, elapsed = [], 0.0
            for k, st in enumerate(line):
                if k:
                    elapsed += abs(st["km"] - line[k - 1]["km"]) / kind["kmh"] * 60
                arrival = t0 + timedelta(minutes=round(elapsed))
                dwell = kind["dwell"] if 0 < k < len(line) - 1 else 0
                stops.append((st, arrival, arrival + timedelta(minutes=dwell)))
                elapsed += dwell
            out.append((str(int(train["no"]) + 2 * i), train, stops))
    return out


def trips(from_id, to_id, day):
    """Runs that stop at from_id and later at to_id, as (number, train, origin stop, destination stop, sequences)."""
    found = []
    for number, train, stops in runs(day):
        ids = [s[0]["id"] for s in stops]
        if from_id in ids and to_id in ids and ids.index(from_id) < ids.index(to_id):
            a, b = ids.index(from_id), ids.index(to_id)
            found.append((number, train, stops[a], stops[b], a + 1, b + 1))
    return found


def timetable_json(number, train, origin, dest, seq_a, seq_b):
    kind = DATA["types"][train["type"]]
    flags = train.get("flags", {})
    return {
        "info": {
            "trainNo": number, "trainId": number,
            "type": {"zh": kind["zh"], "en": kind["en"]}, "typeCode": train["type"],
            "typeCodeColor": kind["color"], "line": train["line"], "suspendedFlag": 0,
            "dailyFlag": flags.get("daily", 0), "extraTrainFlag": 0, "overNightFlag": 0,
            "wheelChairFlag": flags.get("wheelChair", 0), "breastFeedFlag": flags.get("breastFeed", 0),
            "bikeFlag": flags.get("bike", 0),
        },
        "fares": [{"ticketType": "adult", "price": round(train["fare"] * abs(dest[0]["km"] - origin[0]["km"]) / 165.9)}],
        "originStopTime": {"stationId": origin[0]["id"], "sequence": seq_a, "arrivalTime": iso(origin[1]), "departureTime": iso(origin[2])},
        "destinationStopTime": {"stationId": dest[0]["id"], "sequence": seq_b, "arrivalTime": iso(dest[1]), "departureTime": iso(dest[2])},
    }


@route(r"/api/tra/from/(?P<src>[^/]+)/to/(?P<dst>[^/]+)")
def schedule(m, q):
    start, end = parse_time(q["startDatetime"]), parse_time(q["endDatetime"])
    by_arrival = q.get("datetimeTarget", "departure") == "arrival"
    found = []
    day = start.date()
    while day <= end.date():
        for number, train, origin, dest, a, b in trips(m["src"], m["dst"], day):
            t = dest[1] if by_arrival else origin[2]
            if start <= t <= end:
                found.append((origin[2], (number, train, origin, dest, a, b)))
        day += timedelta(days=1)
    found.sort(key=lambda x: x[0])
    skip, top = int(q.get("skip", 0)), int(q.get("top", 500))
    page = [timetable_json(*f[1]) for f in found[skip:skip + top]]
    return 200, {"total": len(found), "trainTimetables": page}


@route(r"/api/tra/liveboard")
def liveboard(m, q):
    nos = [n for n in q.get("trainNos", "").split(",") if n]
    delays = DATA.get("delays", {})
    return 200, [{"trainNo": n, "delayTime": delays.get(n, 0)} for n in nos]


def distance_m(lat1, lon1, lat2, lon2):
    r = 6371000.0
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(math.sqrt(a))


def encode_polyline(points):
    out, plat, plng = [], 0, 0
    for lat, lng in points:
        for value, prev in ((round(lat * 1e5), plat), (round(lng * 1e5), plng)):
            d = value - prev
            d = ~(d << 1) if d < 0 else d << 1
            while d >= 0x20:
                out.append(chr((0x20 | (d & 0x1f)) + 63))
                d >>= 5
            out.append(chr(d + 63))
        plat, plng = round(lat * 1e5), round(lng * 1e5)
    return "".join(out)


def duration(seconds):
    minutes = max(1, round(seconds / 60))
    text = f"{minutes // 60} hours {minutes % 60} mins" if minutes >= 60 else f"{minutes} mins"
    return {"value": int(seconds), "text": text}


def timed(t):
    return {"value": int(t.timestamp()), "text": t.strftime("%H:%M"), "time_zone": "Asia/Taipei"}


def point(lat, lng):
    return {"lat": lat, "lng": lng}


def walk_step(a, b, name):
    meters = distance_m(a[0], a[1], b[0], b[1])
    return meters / 1.3, {
        "travel_mode": "WALKING", "html_instructions": "Walk to " + name,
        "duration": duration(meters / 1.3), "distance": {"value": int(meters), "text": f"{meters / 1000:.1f} km"},
        "start_location": point(*a), "end_location": point(*b), "polyline": {"points": encode_polyline([a, b])},
    }


def parse_place(text):
    text = unquote(text)
    m = re.match(r"\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*$", text)
    if m:
        return float(m.group(1)), float(m.group(2))
    for s in DATA["stations"]:
        if text in (s["zh"], s["en"], s["id"]):
            return s["lat"], s["lon"]
    return None


@route(r"/maps/api/directions/json")
def directions(m, q):
    src, dst = parse_place(q.get("origin", "")), parse_place(q.get("destination", ""))
    if src is None or dst is None:
        return 200, {"status": "NOT_FOUND", "error_message": "origin or destination not found", "routes": []}
    nearest = lambda p: min(DATA["stations"], key=lambda s: distance_m(p[0], p[1], s["lat"], s["lon"]))
    a, b = nearest(src), nearest(dst)
    if a["id"] == b["id"]:
        return 200, {"status": "ZERO_RESULTS", "routes": []}
    when = datetime.fromtimestamp(int(q.get("departure_time") or 0), tz()) if q.get("departure_time") else datetime.now(tz())
    walk1, step1 = walk_step(src, (a["lat"], a["lon"]), a["en"])
    ready = when + timedelta(seconds=walk1)
    options = []
    for day in (ready.date(), ready.date() + timedelta(days=1)):
        options += [t for t in trips(a["id"], b["id"], day) if t[2][2] >= ready]
    if not options:
        return 200, {"status": "ZERO_RESULTS", "routes": []}
    routes = []
    for number, train, origin, dest, sa, sb in sorted(options, key=lambda t: t[2][2])[:2]:
        kind = DATA["types"][train["type"]]
        ride = (dest[1] - origin[2]).total_seconds()
        walk2, step3 = walk_step((b["lat"], b["lon"]), dst, "destination")
        step2 = {
            "travel_mode": "TRANSIT", "html_instructions": f"{kind['en']} {number} towards {stations_in(train['direction'])[-1]['en']}",
            "duration": duration(ride), "start_location": point(a["lat"], a["lon"]), "end_location": point(b["lat"], b["lon"]),
            "polyline": {"points": encode_polyline([(a["lat"], a["lon"]), (b["lat"], b["lon"])])},
            "transit_details": {
                "line": {"name": f"{kind['en']} {number}", "short_name": number, "vehicle": {"type": "HEAVY_RAIL", "name": "Train"}},
                "num_stops": sb - sa,
                "departure_stop": {"name": a["en"], "location": point(a["lat"], a["lon"])},
                "arrival_stop": {"name": b["en"], "location": point(b["lat"], b["lon"])},
            },
        }
        leave = origin[2] - timedelta(seconds=walk1)
        arrive = dest[1] + timedelta(seconds=walk2)
        fare = round(train["fare"] * abs(b["km"] - a["km"]) / 165.9)
        routes.append({
            "summary": step2["transit_details"]["line"]["name"], "copyrights": "Map data: stand-in",
            "fare": {"currency": "TWD", "value": fare, "text": f"NT${fare}"},
            "legs": [{
                "departure_time": timed(leave), "arrival_time": timed(arrive),
                "duration": duration((arrive - leave).total_seconds()),
                "start_address": q.get("origin", ""), "end_address": q.get("destination", ""),
                "start_location": point(*src), "end_location": point(*dst),
                "steps": [step1, step2, step3],
            }],
        })
    return 200, {"status": "OK", "routes": routes}


def deflated(body):
    return 200, zlib.compress(body.encode("utf-8")), "application/octet-stream"


def xml_attrs(**kv):
    return " ".join(f"{k}={quoteattr(str(v))}" for k, v in kv.items())


def stamp(t):
    return t.strftime("%Y%m%d%H%M")


@route(r"/bustracker/trains/(?P<file>[a-z]+_trains)_(?P<lang>zh|en)\.xml")
def station_table(m, q):
    lang, out = m["lang"], ["<trains>"]
    for net in ("tra", "hsr"):
        for code, kind in network(net)["types"].items():
            out.append(f"<type {xml_attrs(typeId=code, name=kind[lang], color=kind['color'])}/>")
    for region in DATA["regions"]:
        out.append(f"<region {xml_attrs(regionId=region['id'], name=region[lang], stations='@'.join(region['stations']))}/>")
    hsr = DATA["hsr"]["stations"]
    out.append(f"<region {xml_attrs(regionId='hsr', name='高鐵' if lang == 'zh' else 'HSR', stations='@'.join('h' + st['id'] for st in hsr))}/>")
    for net, prefix in (("tra", ""), ("hsr", "h")):
        line = network(net)["stations"]
        for st in line:
            out.append(f"<station {xml_attrs(stationId=prefix + st['id'], name=st[lang], level=1, longitude=st['lon'], latitude=st['lat'], dir0=line[-1][lang], dir1=line[0][lang])}/>")
    out.append("</trains>")
    return deflated("".join(out))


@route(r"/bustracker/trains/(?P<date>\d{8})/(?P<station>h?\d+)_(?P<lang>zh|en)\.xml")
def station_timetable(m, q):
    day = datetime.strptime(m["date"], "%Y%m%d").date()
    net, sid = ("hsr", m["station"][1:]) if m["station"].startswith("h") else ("tra", m["station"])
    lang, out = m["lang"], ["<timetables>"]
    for number, train, stops in runs(day, net):
        for k, (st, arrival, departure) in enumerate(stops):
            if st["id"] != sid or k == len(stops) - 1:
                continue
            kind = network(net)["types"][train["type"]]
            out.append("<timetable " + xml_attrs(
                trainId=number, providerId=net, type=train["type"], code=number, route=kind[lang],
                direction=train["direction"], description=f"{stops[0][0][lang]} - {stops[-1][0][lang]}",
                remark="", arrTime=stamp(arrival), depTime=stamp(departure),
                delayMessage=str(DATA.get("delays", {}).get(number, ""))) + "/>")
    out.append("</timetables>")
    return deflated("".join(out))


@route(r"/bustracker/trains/info/(?P<train>\d+)_(?P<lang>zh|en)\.xml")
def train_info(m, q):
    today = datetime.now(tz()).date()
    for net in ("tra", "hsr"):
        for number, train, stops in runs(today, net):
            if number != m["train"]:
                continue
            kind, lang = network(net)["types"][train["type"]], m["lang"]
            out = ["<train " + xml_attrs(
                trainId=number, providerId=net, line=train.get("line", 0), type=train["type"], code=number,
                direction=train["direction"], begTime=stamp(stops[0][2]), endTime=stamp(stops[-1][1]),
                description=f"{stops[0][0][lang]} - {stops[-1][0][lang]}", remark=kind[lang], properties="") + ">"]
            for st, arrival, departure in stops:
                out.append(f"<schedule {xml_attrs(stationId=st['id'], stationName=st[lang], arrTime=stamp(arrival), depTime=stamp(departure))}/>")
            out.append("</train>")
            return deflated("".join(out))
    return 404, {"error": "no such train"}


@route(r"/busserver/(?P<file>[a-z]+_stops)\.xml")
def bikes(m, q):
    now = datetime.now(tz())
    out = ["<stations>"]
    for i, b in enumerate(DATA["bikes"]):
        swing = (now.minute // 5 + i) % 3 - 1
        occupied = max(0, min(b["total"], b["bikes"] + swing)) if b["open"] else 0
        out.append("<station " + xml_attrs(
            id=b["id"], name=b["zh"], nameEn=b["en"], lat=b["lat"], lon=b["lon"], open=b["open"], total=b["total"],
            occupied=occupied, eOccupied=min(b["electric"], occupied), time=now.strftime("%Y%m%d%H%M%S")) + "/>")
    out.append("</stations>")
    return deflated("".join(out))


def respond(path, query):
    """(status, body bytes, content type) of the endpoint that answers the path, or None."""
    q = {k: v[0] for k, v in parse_qs(query).items()}
    for pattern, fn in ROUTES:
        m = pattern.match(path)
        if m:
            kind = "application/json; charset=utf-8"
            try:
                answer = fn(m.groupdict(), q)
            except (KeyError, ValueError) as e:
                answer = 400, {"error": str(e)}
            status, body = answer[0], answer[1]
            if len(answer) == 3:
                raw, kind = body, answer[2]
            else:
                raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
            return status, raw, kind
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        answer = respond(url.path, url.query)
        if answer is None:
            self.send_error(404)
            return
        status, raw, kind = answer
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def log_message(self, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=__file__.rsplit("/", 1)[0] + "/data/rail.json")
    a = ap.parse_args()
    DATA.update(json.load(open(a.data, encoding="utf-8")))
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print(f"PORT {server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
