"""Stand-in for the remote video service the app reads: serves on 127.0.0.1 a feed, sections,
play options, recommendations, search, suggestions, HLS playlists and segments, direct media and
thumbnails, all computed from catalogue.json; no canned answers.

Usage: python3 stubs/video_service.py [--port N] [--catalogue PATH]
  Port 0 (default) picks a free port. After binding, prints one line "READY http://127.0.0.1:<port>".

Catalogue: {"sections": [{"id": int, "name": str, "videos": [video id, ...]}],
            "videos": [{"id": 32 lowercase hex, "title": str, "description"?: str, "author"?: str,
                        "duration"?: int seconds, "variants": [...], "live"?: bool}]}
  A variant is either an int (a height; bandwidth = height*2000) or an object {"bandwidth": int}
  (no height). A variant's key in URLs is str(height) or "b<bandwidth>".
  Optional fields absent from the catalogue are omitted from JSON answers; a video without a
  duration plays for 10 s. Live videos' media playlists lack #EXT-X-ENDLIST.
Media, the direct file (/media/<id>.mp3) and the HLS segments (seg<i>.mp3) alike, is silent MPEG
audio: whole frames covering the duration, split at the segments' bounds, so joined segments equal
the direct file.
Absolute URLs are built from the request's Host header: base = "http://" + Host.
"""
import argparse
import functools
import html
import json
import math
import re
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

# One silent MPEG-1 Layer III frame (32 kbit/s, 32 kHz, mono): a 4-byte header and empty side
# info and data; 1152 samples (36 ms) a frame.
FRAME = b"\xff\xfb\x18\xc0" + bytes(140)
FRAME_SAMPLES = 1152
RATE = 32000
SEG = 4                # HLS segment length, seconds
DEFAULT_DURATION = 10
MAX_RECOMMENDATIONS = 6
MAX_SUGGESTIONS = 10

SECTIONS: dict[int, dict] = {}
VIDEOS: dict[str, dict] = {}   # insertion order = catalogue order


def load(path):
    data = json.loads(Path(path).read_text(encoding="utf-8"))
    VIDEOS.update((v["id"], v) for v in data["videos"])
    SECTIONS.update((s["id"], s) for s in data["sections"])
    for s in SECTIONS.values():
        missing = [i for i in s["videos"] if i not in VIDEOS]
        if missing:
            sys.exit(f"section {s['id']} refers to unknown videos {missing}")


def duration(v):
    return v.get("duration", DEFAULT_DURATION)


def variants(v):
    """[(key, bandwidth, height or None)] in catalogue order."""
    out = []
    for var in v["variants"]:
        if isinstance(var, int):
            out.append((str(var), var * 2000, var))
        else:
            out.append((f"b{var['bandwidth']}", var["bandwidth"], None))
    return out


def segments(v):
    """Segment lengths in seconds; they sum to the duration."""
    d = duration(v)
    n = math.ceil(d / SEG)
    return [SEG] * (n - 1) + [d - SEG * (n - 1)]


def frames(t):
    """Frames that cover the first t (whole) seconds."""
    return -(-t * RATE // FRAME_SAMPLES)


def media_bytes(v):
    """The whole video: silent MPEG audio frames for its duration."""
    return FRAME * frames(duration(v))


def segment_bytes(v, i):
    """The frames of the i-th segment; the segments join into media_bytes(v)."""
    if not 0 <= i < len(segments(v)):
        return None
    start = SEG * i
    return FRAME * (frames(min(start + SEG, duration(v))) - frames(start))


@functools.lru_cache(maxsize=None)
def png_bytes(vid):
    rgb = bytes.fromhex(vid[:6])
    raw = b"".join(b"\x00" + rgb * 64 for _ in range(36))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    ihdr = struct.pack(">IIBBBBB", 64, 36, 8, 2, 0, 0, 0)  # 8-bit RGB
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def master_playlist(v):
    lines = ["#EXTM3U"]
    for key, bw, h in variants(v):
        res = f",RESOLUTION={round(h * 16 / 9 / 2) * 2}x{h}" if h else ""
        lines += [f"#EXT-X-STREAM-INF:BANDWIDTH={bw}{res}", f"{key}/index.m3u8"]
    lines += lines[1:3]  # first variant listed twice on purpose
    return "\n".join(lines) + "\n"


def media_playlist(v):
    segs = segments(v)
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{math.ceil(max(segs))}",
             "#EXT-X-MEDIA-SEQUENCE:0"]
    for i, s in enumerate(segs):
        lines += [f"#EXTINF:{s:.3f},", f"seg{i}.mp3"]
    if not v.get("live"):
        lines.append("#EXT-X-ENDLIST")
    return "\n".join(lines) + "\n"


def balancer(base, v):
    return {"m3u8": f"{base}/hls/{v['id']}/master.m3u8", "default": f"{base}/media/{v['id']}.mp3"}


def optional(v):
    out = {}
    if "description" in v:
        out["description"] = v["description"]
    if "author" in v:
        out["author"] = {"name": v["author"]}
    if "duration" in v:
        out["duration"] = v["duration"]
    return out


def card(base, v):
    thumb = f"{base}/thumb/{v['id']}.png"
    return {"id": v["id"], "title": v["title"], **optional(v), "thumbnail_url": thumb,
            "video_url": f"{base}/video/{v['id']}/", "preview_url": thumb, "video_balancer": balancer(base, v)}


def recommendations(base, v):
    sections = [set(s["videos"]) for s in SECTIONS.values() if v["id"] in s["videos"]]
    others = [o for o in VIDEOS.values() if o["id"] != v["id"]]
    by_author = [o for o in others if "author" in v and o.get("author") == v["author"]]
    by_section = [o for o in others if o not in by_author and any(o["id"] in s for s in sections)]
    return [{"video": {"id": o["id"], "title": o["title"], "thumbnail_url": f"{base}/thumb/{o['id']}.png",
                       "video_url": f"{base}/video/{o['id']}/"}}
            for o in (by_author + by_section)[:MAX_RECOMMENDATIONS]]


def search(base, q):
    words = q.casefold().split()
    if not words:
        return []
    hay = lambda v: "\n".join(v.get(f, "") for f in ("title", "description", "author")).casefold()
    return [card(base, v) for v in VIDEOS.values() if all(w in hay(v) for w in words)]


def suggest(q):
    q = q.strip().casefold()
    if not q:
        return []
    titles = [v["title"] for v in VIDEOS.values()]
    authors = [v["author"] for v in VIDEOS.values() if "author" in v]
    ordered = [t for t in titles if t.casefold().startswith(q)] + titles + authors
    out = []
    for s in ordered:
        if q in s.casefold() and s.lower() not in out:
            out.append(s.lower())
    return out[:MAX_SUGGESTIONS]


VID = r"([0-9a-f]{32})"


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, body, ctype, status=200):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, status=200):
        self.send(json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8", status)

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        base = "http://" + (self.headers.get("Host") or f"127.0.0.1:{self.server.server_address[1]}")
        try:
            if self.route(path, query, base) is not False:
                return
        except (KeyError, ValueError):
            pass
        self.send_json({"detail": "not found"}, 404)

    def route(self, path, query, base):
        """Answers the request, or returns False (a KeyError/ValueError also means not found)."""
        if path == "/api/feeds/smarttv2025_foreign":
            resources = [{"id": s["id"], "name": s["name"], "url": f"{base}/api/feeds/section/{s['id']}/"}
                         for s in SECTIONS.values()]
            return self.send_json({"tabs": [{"resources": resources}]})
        if m := re.fullmatch(r"/api/feeds/section/(\d+)", path):
            ids = SECTIONS[int(m[1])]["videos"]
            return self.send_json({"results": [card(base, VIDEOS[i]) for i in ids]})
        if m := re.fullmatch(rf"/api/play/options/{VID}", path):
            v = VIDEOS[m[1]]
            return self.send_json({"title": v["title"], **optional(v), "video_balancer": balancer(base, v)})
        if m := re.fullmatch(rf"/api/video/recommendation/{VID}", path):
            return self.send_json(recommendations(base, VIDEOS[m[1]]))
        if path == "/api/search/video":
            return self.send_json({"results": search(base, query.get("query", ""))})
        if path == "/api/search/suggest":
            return self.send_json({"suggestions": suggest(query.get("query", ""))})
        if m := re.fullmatch(rf"/hls/{VID}/master\.m3u8", path):
            return self.send(master_playlist(VIDEOS[m[1]]).encode(), "application/vnd.apple.mpegurl")
        if m := re.fullmatch(rf"/hls/{VID}/(\w+)/(?:index\.m3u8|seg(\d+)\.mp3)", path):
            v = VIDEOS[m[1]]
            if m[2] not in [k for k, _, _ in variants(v)]:
                return False
            if m[3] is None:
                return self.send(media_playlist(v).encode(), "application/vnd.apple.mpegurl")
            data = segment_bytes(v, int(m[3]))
            return False if data is None else self.send(data, "audio/mpeg")
        if m := re.fullmatch(rf"/media/{VID}\.mp3", path):
            v = VIDEOS[m[1]]
            keys = [k for k, _, _ in variants(v)]
            key = query.get("v", keys[0])
            return False if key not in keys else self.send(media_bytes(v), "audio/mpeg")
        if m := re.fullmatch(rf"/thumb/{VID}\.png", path):
            return self.send(png_bytes(VIDEOS[m[1]]["id"]), "image/png")
        if m := re.fullmatch(rf"/video/{VID}", path):
            title = html.escape(VIDEOS[m[1]]["title"])
            page = f"<!doctype html><html><head><meta charset='utf-8'><title>{title}</title></head>" \
                   f"<body><h1>{title}</h1></body></html>"
            return self.send(page.encode("utf-8"), "text/html; charset=utf-8")
        return False


def main():
    parser = argparse.ArgumentParser(description="Stand-in video service for tests and local runs.")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--catalogue", default=str(Path(__file__).with_name("catalogue.json")))
    args = parser.parse_args()
    load(args.catalogue)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"READY http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
