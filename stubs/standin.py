#!/usr/bin/env python3
"""Stand-in for DORBERIO Music's servers, for running and testing the app here (not the real service).

One HTTPS server on 127.0.0.1 plays three hosts, chosen by the Host header:
  streaming.example        web sign-in form (GET/POST /), /api/index.php?r=ROUTE, /api/connect.php?action=X,
                           /api/blackbox.php, /downloads/<file>.apk (the update)
  music.streaming.example  /api/stream/<track id>: generated PCM WAV, session cookie required, Range supported
  music.example            /radios/catalog-br.json, /radios/catalog.json, /radios/stream/<id>, /assets/...png
Everything is computed from stubs/data.json; state lives in memory per run. Test control: /__standin/{reset,state,
expire,set} on any host. Python 3.11 stdlib only.
Usage: python3 stubs/standin.py [--port 443] [--cert cert.pem] [--key key.pem] [--data stubs/data.json] [-v]
"""
import argparse, array, copy, functools, hashlib, html, json, math, os, secrets, ssl, struct, sys, threading, time
import traceback, unicodedata, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PROV, COOKIE = "youtube_music_experimental", "DBSESSID"
ART = "https://music.example/assets/art/%s.png"
STREAM = "https://music.streaming.example/api/stream/%s"
RADIO_STREAM = "https://music.example/radios/stream/%s"
PROVIDERS = {"google_youtube": "Google / YouTube Music", "spotify": "Spotify"}
CONNECT_URL = "https://music.vendor.example/?import=1"
LOCK = threading.RLock()
DATA, STATE, META = {}, {}, {"resets": 0, "started_at": None}
VERBOSE = False


class HttpError(Exception):
    def __init__(self, code, msg, **extra):
        super().__init__(msg)
        self.code, self.extra = code, extra


def now(): return time.time()
def iso(t=None): return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(now() if t is None else t))
def fold(s): return "".join(c for c in unicodedata.normalize("NFKD", s or "") if not unicodedata.combining(c)).casefold()
def need(cond, code, msg):
    if not cond: raise HttpError(code, msg)


# ---------------------------------------------------------------- catalogue (read-only, from data.json)
class Cat:
    def load(self, d):
        self.artists = {a["id"]: a for a in d["artists"]}
        self.albums = {a["id"]: a for a in d["albums"]}
        self.tracks = {t["id"]: t for t in d["tracks"]}
        self.lists = {p["id"]: p for p in d["playlists"]}
        self.radios = {r["id"]: r for r in d["radios"]}
        self.order = [t["id"] for t in d["tracks"]]
        for t in d["tracks"]:
            t["artist_id"] = self.albums[t["album_id"]]["artist_id"]
        bad = [t for t in self.order if len(t) != 11 or not t.replace("-", "").replace("_", "").isalnum()]
        if bad: print("standin: track ids not of the 11-char playable form:", bad, file=sys.stderr)


CAT = Cat()


def visible(video=None):
    return [t for t in CAT.order if not CAT.tracks[t].get("hidden") and (video is None or bool(CAT.tracks[t].get("video")) == video)]


def plays(tid, region):  # region 0 = Brasil, 1 = global; the run's own plays count for both
    base = CAT.tracks[tid].get("plays", [0, 0])[region]
    return base + 1000 * STATE["plays"].get(tid, 0)


def tj(tid):
    """Track JSON as the app parses it (provider_track_id, title, artist, album, artwork, duration...)."""
    t = CAT.tracks.get(tid)
    if not t: return copy.deepcopy(STATE["seen"].get(tid) or {"provider": PROV, "provider_track_id": tid, "title": tid})
    al, ar = CAT.albums[t["album_id"]], CAT.artists[t["artist_id"]]
    return {"type": "video" if t.get("video") else "track", "provider": PROV, "provider_track_id": tid, "id": tid,
            "title": t["title"], "artist": ar["name"], "artist_id": ar["id"], "album": al["title"], "album_id": al["id"],
            "artwork": ART % al["id"], "duration": t["duration"]}


def track_in(d):
    """A track sent by the app: the catalogue's copy when known, else kept as sent (remembered for later lists)."""
    if not isinstance(d, dict): raise HttpError(400, "Faixa inválida")
    tid = str(d.get("provider_track_id") or d.get("id") or d.get("video_id") or "")
    need(tid, 400, "Faixa inválida")
    if tid not in CAT.tracks: STATE["seen"][tid] = dict(d, provider_track_id=tid)
    return tid


def album_tracks(aid): return [t for t in CAT.order if CAT.tracks[t]["album_id"] == aid]
def artist_tracks(arid): return [t for t in visible() if CAT.tracks[t]["artist_id"] == arid]
def by_plays(ids, region=0): return sorted(ids, key=lambda t: -plays(t, region))


def cj(kind, cid, user=None):
    """Card JSON of a collection (album, artist, playlist, mix, user-playlist) or a track."""
    if kind in ("track", "video", "top"):
        need(cid in CAT.tracks or cid in STATE["seen"], 404, "Faixa não encontrada")
        return tj(cid)
    if kind == "album":
        a = CAT.albums.get(cid); need(a, 404, "Álbum não encontrado")
        ar = CAT.artists[a["artist_id"]]
        ts = album_tracks(cid)
        return {"type": "album", "id": cid, "title": a["title"], "artist": ar["name"], "artist_id": ar["id"],
                "album_id": cid, "artwork": ART % cid, "provider": PROV, "year": a.get("year", 0),
                "single": bool(a.get("single")), "track_count": len(ts), "tracks": [tj(t) for t in ts]}
    if kind == "artist":
        a = CAT.artists.get(cid); need(a, 404, "Artista não encontrado")
        return {"type": "artist", "id": cid, "title": a["name"], "name": a["name"], "subtitle": "Artista",
                "artist_id": cid, "artwork": ART % cid, "provider": PROV}
    if kind in ("playlist", "mix"):
        p = CAT.lists.get(cid); need(p, 404, "Playlist não encontrada")
        return {"type": p["type"], "id": cid, "title": p["title"], "author": p.get("author", ""), "artwork": ART % cid,
                "provider": PROV, "track_count": len(p["tracks"]), "tracks": [tj(t) for t in p["tracks"]]}
    if kind == "user-playlist":
        p = next((p for p in (user or {}).get("playlists", []) if p["id"] == cid), None)
        need(p, 404, "Playlist não encontrada")
        return {"type": "user-playlist", "id": cid, "title": p["title"], "author": user["display_name"],
                "artwork": ART % (p["tracks"][0] if p["tracks"] else cid), "provider": "dorberio",
                "track_count": len(p["tracks"]), "tracks": [tj(t) for t in p["tracks"]], "created_at": p["created_at"],
                "source": p.get("source", "app")}
    raise HttpError(404, "Tipo desconhecido")


def ref(r, user=None):
    kind, _, cid = r.partition(":")
    try: return cj(kind, cid, user)
    except HttpError: return None


def art_ids():
    return set(CAT.albums) | set(CAT.artists) | set(CAT.lists) | set(CAT.tracks)


# ---------------------------------------------------------------- state
def new_state():
    d = DATA
    users = {}
    t0 = now()
    for a in d["accounts"]:
        u = {"username": a["username"], "password": a["password"], "display_name": a["display_name"],
             "likes": list(a.get("likes", [])), "followed": list(a.get("followed", [])), "saved": list(a.get("saved", [])),
             "history": [{"track_id": t, "event": "started", "played_at": iso(t0 - 3600 * (i + 1)), "ts": t0 - 3600 * (i + 1),
                          "play_session_id": ""} for i, t in enumerate(a.get("history", []))],
             "playlists": [dict(p, tracks=list(p["tracks"]), created_at=iso(t0 - 86400), source="app") for p in a.get("playlists", [])],
             "queue": {"queue": list(a.get("queue", [])), "current": 0, "position": 0, "shuffle": False, "repeat": "off",
                       "context": "", "updated_at": iso(t0)},
             "integrations": dict(a.get("integrations", {})),
             "devices": [dict(dv, reported=reported(None, dv.get("volume", 10))) for dv in a.get("devices", [])],
             "connect": None, "connect_log": [], "reco_resets": [], "reco_after": 0.0, "jobs": [],
             "playback": {"revision": 1, "active_device_id": "", "is_playing": False, "track": None, "queue": [],
                          "queue_index": -1, "position_ms": 0, "duration_ms": 0, "shuffle": False, "repeat_mode": "off",
                          "source_context": "", "client_change_id": "", "updated_at": iso(t0)},
             "playback_log": [], "resolves": []}
        users[u["username"]] = u
    mode = "mandatory" if d.get("update", {}).get("mandatory") else "optional"
    return {"users": users, "sessions": {}, "guests": {}, "seen": {}, "plays": {}, "blackbox": [], "requests": [], "expired_streams": [],
            "seq": 0, "knobs": {"update": mode, "fail_stream_once": [], "down": False, "delay_ms": 0,
                                "playback_conflicts": 0}}


def reset():
    with LOCK:
        STATE.clear(); STATE.update(new_state())


def seq():
    STATE["seq"] += 1
    return STATE["seq"]


def reported(track_id, volume, state="idle", pos=0, dur=0):
    return {"provider_track_id": track_id or "", "state": state, "position_ms": int(pos), "duration_ms": int(dur),
            "volume": int(volume), "reported_at": iso(), "report_nonce": secrets.token_hex(6)}


# ---------------------------------------------------------------- search, browse, recommendations
def search(q):
    words = fold(q).split()
    def hit(*fields): h = fold(" ".join(fields)); return all(w in h for w in words)
    def rank(ids): return sorted(ids, key=lambda t: (not fold(CAT.tracks[t]["title"]).startswith(" ".join(words)), -plays(t, 0)))
    def tfields(t): x = tj(t); return x["title"], x["artist"], x["album"]
    tracks = rank([t for t in visible(False) if hit(*tfields(t))])
    videos = rank([t for t in visible(True) if hit(*tfields(t))])
    artists = [a for a in CAT.artists if hit(CAT.artists[a]["name"])]
    albums = [a for a in CAT.albums if not CAT.albums[a].get("hidden") and hit(CAT.albums[a]["title"], CAT.artists[CAT.albums[a]["artist_id"]]["name"])]
    lists = [p for p in CAT.lists if hit(CAT.lists[p]["title"], CAT.lists[p].get("author", ""))]
    top = [cj("artist", a) for a in artists[:1]] + [tj(t) for t in tracks[:2]] + [cj("album", a) for a in albums[:1]]
    if not top: top = [cj(CAT.lists[p]["type"], p) for p in lists[:1]] + [tj(t) for t in videos[:1]]
    return {"query": q, "items": {
        "top": top, "tracks": [tj(t) for t in tracks], "artists": [cj("artist", a) for a in artists],
        "albums": [cj("album", a) for a in albums],
        "playlists": [cj("playlist", p) for p in lists if CAT.lists[p]["type"] == "playlist"],
        "mixes": [cj("mix", p) for p in lists if CAT.lists[p]["type"] == "mix"], "videos": [tj(t) for t in videos]}}


def section(key, title, items, note="", scope="browse"):
    return {"key": key, "title": title, "note": note, "scope": scope, "items": [i for i in items if i]}


def categories():
    groups = {}
    for c in DATA["categories"]:
        groups.setdefault(c["group"], []).append({"title": c["title"], "params": c["params"], "id": c["params"]})
    return {"groups": [{"title": g, "items": items} for g, items in groups.items()]}


def category_sections(params):
    c = next((c for c in DATA["categories"] if c["params"] == params or fold(c["title"]) == fold(params)), None)
    need(c, 404, "Categoria não encontrada")
    tag = c["params"]
    ts = by_plays([t for t in visible(False) if tag in CAT.tracks[t].get("tags", [])])
    albums = list(dict.fromkeys(CAT.tracks[t]["album_id"] for t in ts))
    artists = list(dict.fromkeys(CAT.tracks[t]["artist_id"] for t in ts))
    lists = [p for p in CAT.lists if set(CAT.lists[p]["tracks"]) & set(ts)]
    return {"title": c["title"], "sections": [
        section(tag + ":tracks", "Músicas · " + c["title"], [tj(t) for t in ts]),
        section(tag + ":albums", "Álbuns", [cj("album", a) for a in albums]),
        section(tag + ":artists", "Artistas", [cj("artist", a) for a in artists]),
        section(tag + ":lists", "Playlists e mixes", [cj(CAT.lists[p]["type"], p) for p in lists])]}


def charts(region=""):
    region = fold(region)
    out = []
    for r, name in ((0, "Brasil"), (1, "Global")):
        if region in ("", "br", "brasil", "brazil") and r == 0 or region in ("", "global", "world", "mundo") and r == 1:
            out.append(section("charts:" + name.lower(), "Top 10 " + name, [tj(t) for t in by_plays(visible(False), r)[:10]],
                               note="Mais tocadas"))
    albums = sorted((a for a in CAT.albums if not CAT.albums[a].get("hidden")), key=lambda a: -sum(plays(t, 0) for t in album_tracks(a)))
    artists = sorted(CAT.artists, key=lambda a: -sum(plays(t, 0) for t in artist_tracks(a)))
    out += [section("charts:albums", "Álbuns em alta", [cj("album", a) for a in albums]),
            section("charts:artists", "Artistas em alta", [cj("artist", a) for a in artists])]
    return {"title": "Charts", "sections": out}


def explore():
    albums = sorted((a for a in CAT.albums if not CAT.albums[a].get("hidden")), key=lambda a: -CAT.albums[a].get("year", 0))
    return {"title": "Explorar", "sections": [
        section("explore:new", "Lançamentos", [cj("album", a) for a in albums]),
        section("explore:mixes", "Mixes e playlists", [cj(p["type"], p["id"]) for p in CAT.lists.values()]),
        section("explore:dance", "Para dançar", [tj(t) for t in by_plays([t for t in visible(False) if "festa" in CAT.tracks[t]["tags"]])])]}


def recommendations(u, limit=20):
    signals = [h["track_id"] for h in u["history"] if h["ts"] > u["reco_after"]] + u["likes"]
    weight = {}
    for t in signals:
        for tag in CAT.tracks.get(t, {}).get("tags", []): weight[tag] = weight.get(tag, 0) + 1
    cand = [t for t in visible(False) if t not in signals]
    cand.sort(key=lambda t: -(sum(weight.get(g, 0) for g in CAT.tracks[t]["tags"]) * 100000 + plays(t, 0)))
    return cand[:max(1, min(limit, 50))]


def radio_of(tid):
    need(tid in CAT.tracks, 404, "Faixa não encontrada")
    tags = set(CAT.tracks[tid]["tags"])
    cand = [t for t in visible(False) if t != tid and tags & set(CAT.tracks[t]["tags"])]
    return sorted(cand, key=lambda t: (-len(tags & set(CAT.tracks[t]["tags"])), -plays(t, 0)))


def related_of(tid):
    need(tid in CAT.tracks, 404, "Faixa não encontrada")
    same = [t for t in by_plays(artist_tracks(CAT.tracks[tid]["artist_id"])) if t != tid and not CAT.tracks[t].get("video")]
    return same + [t for t in radio_of(tid) if t not in same]


# ---------------------------------------------------------------- entities
def entity(kind, cid, u):
    if kind == "user-playlist":
        item = cj(kind, cid, u)
        return {"playlist": item, "item": item, "items": item["tracks"], "similar": []}
    kind = {"artists": "artist", "albums": "album", "catalog-playlists": "playlist"}.get(kind, kind)
    if kind == "playlist" and CAT.lists.get(cid, {}).get("type") == "mix": kind = "mix"
    if kind == "mix" and CAT.lists.get(cid, {}).get("type") == "playlist": kind = "playlist"
    item = cj(kind, cid, u)
    saved = f"{kind}:{cid}" in u["saved"]
    similar = []
    if kind == "artist":
        a = CAT.artists[cid]
        alb = [x for x in CAT.albums if CAT.albums[x]["artist_id"] == cid and not CAT.albums[x].get("hidden")]
        tags = {g for t in artist_tracks(cid) for g in CAT.tracks[t]["tags"]}
        similar = [x for x in CAT.artists if x != cid and tags & {g for t in artist_tracks(x) for g in CAT.tracks[t]["tags"]}]
        item.update(tracks=[tj(t) for t in by_plays(artist_tracks(cid)) if not CAT.tracks[t].get("video")],
                    albums=[cj("album", x) for x in alb if not CAT.albums[x].get("single")],
                    singles=[cj("album", x) for x in alb if CAT.albums[x].get("single")],
                    related=[cj("artist", x) for x in similar], bio=a.get("bio", ""), description=a.get("bio", ""),
                    is_followed=cid in u["followed"])
    elif kind == "album":
        a = CAT.albums[cid]
        others = [x for x in CAT.albums if CAT.albums[x]["artist_id"] == a["artist_id"] and x != cid and not CAT.albums[x].get("hidden")]
        similar = [a["artist_id"]]
        item.update(albums=[cj("album", x) for x in others], description=f"{'Single' if a.get('single') else 'Álbum'} · {item['artist']} · {a.get('year', '')}",
                    is_saved=saved)
    else:
        ts = set(CAT.lists[cid]["tracks"])
        rel = [p for p in CAT.lists if p != cid and ts & set(CAT.lists[p]["tracks"])]
        similar = list(dict.fromkeys(CAT.tracks[t]["artist_id"] for t in CAT.lists[cid]["tracks"] if t in CAT.tracks))
        item.update(related=[cj(CAT.lists[p]["type"], p) for p in rel], description=f"{item['author']} · {len(ts)} faixas", is_saved=saved)
    return {"item": item, "items": item["tracks"], "similar": [cj("artist", x) for x in similar]}


# ---------------------------------------------------------------- user views
def user_playlists(u): return [cj("user-playlist", p["id"], u) for p in u["playlists"]]


def bootstrap(u, sess):
    advance_jobs(u)
    recent = list(dict.fromkeys(h["track_id"] for h in u["history"]))[:10]
    sections = [section("recent", "Tocadas recentemente", [tj(t) for t in recent], scope="user")] if recent else []
    sections += [section(s["key"], s["title"], [ref(r, u) for r in s["items"]], s.get("note", ""), "home") for s in DATA["home"]]
    sections.append(section("for-you", "Recomendadas para você", [tj(t) for t in recommendations(u, 8)], "Com base no que você ouve", "user"))
    saved = [x for x in (ref(r, u) for r in u["saved"]) if x]
    q = u["queue"]
    return {"ok": True, "csrf": sess["csrf"], "user": {"username": u["username"], "display_name": u["display_name"]},
            "home": {"sections": sections},
            "likes": [tj(t) for t in u["likes"]],
            "history": [{"track": tj(h["track_id"]), "played_at": h["played_at"], "event": h["event"]} for h in u["history"][:50]],
            "playlists": user_playlists(u), "library_items": saved,
            "saved_albums": [x for x in saved if x["type"] == "album"],
            "saved_playlists": [x for x in saved if x["type"] in ("playlist", "mix")],
            "followed_artists": [cj("artist", a) for a in u["followed"] if a in CAT.artists],
            "queue": {"queue": [tj(t) for t in q["queue"]], "current": q["current"], "position": q["position"],
                      "shuffle": q["shuffle"], "repeat": q["repeat"], "context": q["context"]}}


# ---------------------------------------------------------------- imports
def provider_lists(u, prov):
    need(prov in PROVIDERS, 400, "Provedor não suportado")
    need(u["integrations"].get(prov), 409, f"Conta {PROVIDERS[prov]} não conectada")
    return DATA["provider_playlists"].get(prov, [])


def pl_json(prov, p):
    first = next((t for t in p["tracks"] if t in CAT.tracks), None)
    return {"provider": prov, "external_playlist_id": p["external_playlist_id"], "id": p["external_playlist_id"],
            "name": p["name"], "title": p["name"], "owner": p["owner"], "track_count": len(p["tracks"]), "url": p["url"],
            "artwork": ART % CAT.tracks[first]["album_id"] if first else ""}


def by_link(url):
    url = (url or "").strip()
    need(url.startswith("https://"), 400, "Cole um link HTTPS de playlist")
    s = urlsplit(url)
    for prov, lists in DATA["provider_playlists"].items():
        for p in lists:
            k = urlsplit(p["url"])
            pid = p["external_playlist_id"]
            if s.netloc.lower() == k.netloc.lower() and (s.path.rstrip("/") == k.path.rstrip("/") and s.query == k.query
                                                         or pid in s.path.split("/") or pid in parse_qs(s.query).get("list", [])):
                return prov, p
    raise HttpError(404, "Não encontramos uma playlist neste link")


def new_job(u, prov, p):
    running = next((j for j in u["jobs"] if j["provider"] == prov and j["source_id"] == p["external_playlist_id"]
                    and j["status"] != "CONCLUÍDA"), None)
    if running: return running
    job = {"id": f"job-{seq()}", "job_type": "playlist", "provider": prov, "source_type": prov,
           "source_id": p["external_playlist_id"], "source_url": p["url"], "title": p["name"], "status": "NA FILA",
           "progress": 0, "track_count": len(p["tracks"]), "playlist_id": "", "created_at": iso(), "reads": 0}
    u["jobs"].insert(0, job)
    return job


def advance_jobs(u):
    """Each read moves running jobs on (0 → 40 → 80 → 100); a finished job adds the playlist to the library."""
    for j in u["jobs"]:
        if j["status"] == "CONCLUÍDA": continue
        j["reads"] += 1
        j["progress"] = min(100, j["progress"] + 40)
        j["status"] = "IMPORTANDO"
        if j["progress"] >= 100:
            src = next(p for p in DATA["provider_playlists"][j["provider"]] if p["external_playlist_id"] == j["source_id"])
            tracks = [t for t in src["tracks"] if t in CAT.tracks]
            pl = next((p for p in u["playlists"] if p.get("source_id") == j["source_id"] and p["source"] == j["provider"]), None)
            if pl: pl["tracks"] = tracks  # a re-import refreshes the earlier copy
            else:
                pl = {"id": f"up-{u['username']}-{seq()}", "title": src["name"], "tracks": tracks, "created_at": iso(),
                      "source": j["provider"], "source_id": j["source_id"]}
                u["playlists"].append(pl)
            pid = pl["id"]
            j.update(status="CONCLUÍDA", playlist_id=pid, finished_at=iso())


def start_import(u, b):
    prov = b.get("source_type") or b.get("provider")
    sid = b.get("source_id") or b.get("external_playlist_id")
    if sid:
        p = next((p for p in provider_lists(u, prov) if p["external_playlist_id"] == sid), None)
        need(p, 404, "Playlist não encontrada nesta conta")
    else:
        prov, p = by_link(b.get("source_url") or b.get("url"))
    job = new_job(u, prov, p)
    return {"ok": True, "job": job, "message": "Importação adicionada à fila"}


# ---------------------------------------------------------------- playback state
def pstate(u, **extra):
    return dict(u["playback"], **extra)


def conflict(u):
    raise HttpError(409, "Estado atualizado em outro dispositivo", state=pstate(u), conflict=True)


def bump(u, action, **fields):
    st = u["playback"]
    st.update(fields, revision=st["revision"] + 1, updated_at=iso())
    u["playback_log"].append({"revision": st["revision"], "action": action, "owner": st["active_device_id"],
                              "at": st["updated_at"], "source_context": st["source_context"]})
    del u["playback_log"][:-100]


def put_state(u, sess, b):
    st, knobs = u["playback"], STATE["knobs"]
    dev = str(b.get("device_id") or sess.get("device_id") or "")
    if b.get("device_id"): sess["device_id"] = dev
    if knobs["playback_conflicts"] > 0:  # another device writes first
        knobs["playback_conflicts"] -= 1
        bump(u, "external-write")
        conflict(u)
    expected = b.get("expected_revision", b.get("revision"))
    if expected is not None and int(expected) != st["revision"]: conflict(u)
    takeover = bool(b.get("takeover"))
    wants = bool(b.get("is_playing")) or takeover or bool(b.get("activate_device"))
    owner = st["active_device_id"]
    if owner and dev and owner != dev and wants and not takeover and st["is_playing"]:
        raise HttpError(409, "Reprodução ativa em outro dispositivo", state=pstate(u))
    queue = [track_in(t) for t in (b.get("queue") or [])]
    fields = {k: b[k] for k in ("position_ms", "duration_ms", "is_playing", "shuffle", "repeat_mode") if k in b}
    if queue:
        idx = max(0, min(int(b.get("queue_index", 0)), len(queue) - 1))
        fields.update(queue=[tj(t) for t in queue], queue_index=idx, track=tj(queue[idx]))
    if isinstance(b.get("track"), dict) and (b["track"].get("provider_track_id") or b["track"].get("id")):
        tid = track_in(b["track"])
        fields["track"] = tj(tid)
        if not queue:  # only the current track was sent: point into the kept queue, or make it a queue of one
            ids = [t.get("provider_track_id") for t in st["queue"]]
            fields.update(queue_index=ids.index(tid)) if tid in ids else fields.update(queue=[tj(tid)], queue_index=0)
    fields.update(source_context=b.get("source_context") or "Android", client_change_id=str(b.get("client_change_id", "")))
    if wants and dev: fields["active_device_id"] = dev
    if takeover and u["connect"] and dev != u["connect"]["target"]: end_connect(u, "takeover")
    bump(u, "takeover" if takeover else "put", **fields)
    if queue:  # the server mirrors the queue into the legacy queue record itself
        u["queue"] = {"queue": queue, "current": fields["queue_index"], "position": int(b.get("position_ms", 0)) // 1000,
                      "shuffle": bool(b.get("shuffle")), "repeat": b.get("repeat_mode", "off"), "context": "Android", "updated_at": iso()}
    return {"ok": True, "state": pstate(u, legacy_queue_mirrored=bool(queue), legacy_queue_revision=st["revision"] if queue else -1)}


def claim_radio(u, sess, b):
    st = u["playback"]
    dev = str(b.get("device_id") or "")
    need(dev, 400, "Dispositivo inválido")
    sess["device_id"] = dev
    if int(b.get("revision", -1)) != st["revision"]: conflict(u)
    if u["connect"]: end_connect(u, "radio")
    bump(u, "radio", active_device_id=dev, is_playing=True, source_context="Android Radio", track=None, queue=[],
         queue_index=-1, position_ms=0, duration_ms=0, client_change_id="")
    return {"ok": True, "state": pstate(u)}


# ---------------------------------------------------------------- Connect
def device(u, did):
    d = next((d for d in u["devices"] if d["id"] == did), None)
    need(d, 404, "Dispositivo Connect não encontrado")
    return d


def live_pos(s):
    pos = s["position_ms"] + (int((now() - s["anchor"]) * 1000) if s["is_playing"] else 0)
    return min(pos, s["duration_ms"]) if s["duration_ms"] else pos


def report(u):
    s = u["connect"]
    for d in u["devices"]:
        if s and d["id"] == s["target"]:
            cur = s["queue"][s["queue_index"]] if 0 <= s["queue_index"] < len(s["queue"]) else {}
            d["reported"] = reported(cur.get("provider_track_id"), s["volume"], "playing" if s["is_playing"] else "paused",
                                     live_pos(s), s["duration_ms"])
        elif d["reported"]["state"] != "idle":
            d["reported"] = reported(None, d["reported"]["volume"])


def session_json(s):
    if not s: return None
    return {"id": s["id"], "target_device_id": s["target"], "revision": s["revision"], "updated_at": s["updated_at"],
            "state": {"queue": s["queue"], "queue_index": s["queue_index"], "position_ms": s["position_ms"],
                      "current_position_ms": live_pos(s), "duration_ms": s["duration_ms"], "is_playing": s["is_playing"],
                      "shuffle": s["shuffle"], "repeat_mode": s["repeat_mode"], "connect_volume": s["volume"],
                      "source_context": s["source_context"]}}


def snapshot(u):
    report(u)
    s = u["connect"]
    items = [{"id": d["id"], "name": d["name"], "kind": d.get("kind", "receiver"), "online": bool(d.get("online")),
              "status": ("active" if s and s["target"] == d["id"] else "online") if d.get("online") else "offline",
              "reported": d["reported"]} for d in u["devices"]]
    return {"ok": True, "items": items, "active_device_id": s["target"] if s else "", "session": session_json(s)}


def connect_change(u, action, **fields):
    s = u["connect"]
    if "position_ms" not in fields: fields["position_ms"] = live_pos(s)
    s.update(fields)
    cur = s["queue"][s["queue_index"]] if 0 <= s["queue_index"] < len(s["queue"]) else None
    s.update(revision=s["revision"] + 1, anchor=now(), updated_at=iso(), duration_ms=int(cur.get("duration", 0)) * 1000 if cur else 0)
    u["connect_log"].append({"revision": s["revision"], "action": action, "target": s["target"], "at": s["updated_at"],
                             "queue_index": s["queue_index"], "position_ms": s["position_ms"], "is_playing": s["is_playing"],
                             "volume": s["volume"]})
    del u["connect_log"][:-200]
    report(u)


def end_connect(u, why):
    s = u["connect"]
    u["connect_log"].append({"revision": s["revision"] + 1, "action": "end:" + why, "target": s["target"], "at": iso()})
    u["connect"] = None
    report(u)


def online_device(u, did):
    d = device(u, str(did or ""))
    need(d.get("online"), 409, f"{d['name']} está offline")
    return d


def connect(u, action, method, b):
    if action == "devices": return snapshot(u)
    need(method == "POST", 405, "Use POST")
    s = u["connect"]
    if action == "transfer":
        d = online_device(u, b.get("device_id"))
        vol = max(0, min(100, int(b.get("volume", d["reported"]["volume"]))))
        if not s:
            st = u["playback"]
            queue = st["queue"] or ([st["track"]] if st["track"] else [tj(t) for t in u["queue"]["queue"]])
            idx = st["queue_index"] if st["queue"] else (0 if st["track"] else u["queue"]["current"])
            u["connect"] = s = {"id": f"cs-{seq()}", "target": d["id"], "revision": 0, "queue": queue,
                                "queue_index": idx if queue else -1, "position_ms": st["position_ms"] if st["queue"] or st["track"] else 0,
                                "duration_ms": 0, "is_playing": False, "shuffle": st["shuffle"], "repeat_mode": st["repeat_mode"],
                                "volume": vol, "source_context": "Connect", "anchor": now(), "updated_at": iso()}
        connect_change(u, "transfer", target=d["id"], volume=vol, is_playing=bool(b.get("is_playing", True)))
        bump(u, "connect-transfer", active_device_id=d["id"], is_playing=s["is_playing"], source_context="Connect")
    elif action == "replace":
        d = online_device(u, b.get("device_id"))
        queue = [tj(track_in(t)) for t in b.get("queue") or []]
        need(queue, 400, "Fila vazia")
        if not s:
            u["connect"] = s = {"id": f"cs-{seq()}", "target": d["id"], "revision": 0, "volume": d["reported"]["volume"],
                                "anchor": now(), "updated_at": iso()}
        connect_change(u, "replace", target=d["id"], queue=queue, queue_index=max(0, min(int(b.get("queue_index", 0)), len(queue) - 1)),
                       position_ms=max(0, int(b.get("position_ms", 0))), is_playing=bool(b.get("is_playing", True)),
                       shuffle=bool(b.get("shuffle", False)), repeat_mode=b.get("repeat_mode", "off"),
                       volume=max(0, min(100, int(b.get("volume", s["volume"])))), source_context=b.get("source_context") or "Android")
        bump(u, "connect-replace", active_device_id=d["id"], is_playing=s["is_playing"], source_context="Connect")
    elif action in ("extend", "command"):
        need(s, 409, "Nenhuma sessão Connect ativa")
        if b.get("device_id"):
            device(u, str(b["device_id"]))
            need(b["device_id"] == s["target"], 409, "Este dispositivo não está tocando a sessão Connect")
        if action == "extend":
            add = [tj(track_in(t)) for t in b.get("tracks") or []]
            need(add, 400, "Nenhuma faixa para adicionar")
            connect_change(u, "extend", queue=s["queue"] + add,
                           queue_index=s["queue_index"] if s["queue_index"] >= 0 else 0, position_ms=live_pos(s))
        else:
            cmd, n = str(b.get("command", "")), len(s["queue"])
            i = s["queue_index"]
            if cmd in ("play", "resume"): connect_change(u, cmd, is_playing=True)
            elif cmd == "pause": connect_change(u, cmd, is_playing=False)
            elif cmd in ("toggle", "play_pause"): connect_change(u, cmd, is_playing=not s["is_playing"])
            elif cmd == "seek":
                need("position_ms" in b, 400, "Posição ausente")
                connect_change(u, cmd, position_ms=max(0, int(b["position_ms"])))
            elif cmd == "volume":
                need("volume" in b, 400, "Volume ausente")
                connect_change(u, cmd, volume=max(0, min(100, int(b["volume"]))))
            elif cmd == "next":
                need(n, 409, "Fila vazia")
                nxt = i + 1 if i + 1 < n else (0 if s["repeat_mode"] in ("all", "queue") else None)
                if nxt is None: connect_change(u, cmd, is_playing=False, position_ms=s["duration_ms"])
                else: connect_change(u, cmd, queue_index=nxt, position_ms=0)
            elif cmd in ("previous", "prev"):
                need(n, 409, "Fila vazia")
                if live_pos(s) > 3000: connect_change(u, cmd, position_ms=0)
                else: connect_change(u, cmd, queue_index=max(0, i - 1), position_ms=0)
            elif cmd == "shuffle": connect_change(u, cmd, shuffle=bool(b.get("value", not s["shuffle"])))
            elif cmd == "repeat": connect_change(u, cmd, repeat_mode=str(b.get("value", "off")))
            elif cmd == "stop": connect_change(u, cmd, is_playing=False, position_ms=0)
            elif cmd in ("disconnect", "release"):
                end_connect(u, cmd)
                return snapshot(u)
            else: raise HttpError(400, "Comando Connect desconhecido")
            if cmd in ("play", "resume", "pause", "toggle", "play_pause", "stop"):
                bump(u, "connect-" + cmd, is_playing=s["is_playing"])
    else:
        raise HttpError(404, "Ação Connect desconhecida")
    out = snapshot(u)
    return dict(out, session=session_json(u["connect"]))


# ---------------------------------------------------------------- update
def update_info():
    up = DATA["update"]
    return up, f"dorberio-music-{up['version_name']}.apk"


@functools.lru_cache(maxsize=4)
def apk_bytes(version_code, size):
    out, i = bytearray(b"PK\x03\x04"), 0
    while len(out) < size:
        out += hashlib.sha256(b"dorberio-update-%d-%d" % (version_code, i)).digest(); i += 1
    return bytes(out[:size])


def update_check(params):
    up, name = update_info()
    mode = STATE["knobs"]["update"]
    try: have = int((params.get("version_code") or ["0"])[0])
    except ValueError: raise HttpError(400, "version_code inválido")
    if mode == "none" or up["version_code"] <= have: return {"available": False}
    data = apk_bytes(up["version_code"], up["size"])
    return {"available": True, "version_code": up["version_code"], "version_name": up["version_name"], "notes": up["notes"],
            "mandatory": mode == "mandatory" or (mode == "corrupt" and bool(up.get("mandatory"))),
            "url": "https://streaming.example/downloads/" + name, "size": len(data), "sha256": hashlib.sha256(data).hexdigest()}


# ---------------------------------------------------------------- generated media
def wav(pcm, rate):
    return struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + len(pcm), b"WAVE", b"fmt ", 16, 1, 1, rate, rate * 2, 2, 16,
                       b"data", len(pcm)) + pcm


@functools.lru_cache(maxsize=64)
def tone(seed, seconds, rate=8000):
    """A short melody (pentatonic notes of 0.4 s picked from the seed's hash), 16-bit mono PCM WAV."""
    h = hashlib.sha256(seed.encode()).digest()
    base = 196.0 * 2 ** ((h[0] % 12) / 12)
    steps = [0, 2, 4, 7, 9, 12, 14]
    note, n = int(rate * 0.4), int(rate * seconds)
    notes = []
    for s in steps:
        w = 2 * math.pi * base * 2 ** (s / 12) / rate
        a = array.array("h", (int(9000 * min(1.0, i / 200, (note - i) / 400) * math.sin(w * i)) for i in range(note)))
        if sys.byteorder == "big": a.byteswap()
        notes.append(a.tobytes())
    pcm = b"".join(notes[h[k % 32] % len(steps)] for k in range(n // note + 1))[:2 * n]
    return wav(pcm, rate)


@functools.lru_cache(maxsize=256)
def png(seed, size=96):
    h = hashlib.sha256(seed.encode()).digest()
    c1, c2 = h[0:3], bytes(min(255, x // 2 + 40) for x in h[3:6])
    rows = b"".join(b"\x00" + b"".join(c1 if ((x + y) // 12) % 2 else c2 for x in range(size)) for y in range(size))
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def radio_catalog_br():
    st = []
    for r in DATA["radios"]:
        st.append({"id": r["id"], "name": r["name"], "dial": r["dial"], "city": r["city"], "genre": r["genre"],
                   "badge": r["badge"], "logo": f"/assets/radios/{r['id']}.png",
                   "url": None if r.get("no_stream") else RADIO_STREAM % r["id"], "site": r.get("site", ""),
                   "uf": r["uf"], "state": r["state"], "tags": r.get("tags", [])})
    return {"schema": "dorberio.music.radio.catalog.br.v1", "generated_at": iso(), "stations": st}


def radio_catalog_featured():
    return {"schema": "dorberio.music.radio.catalog.v1", "generated_at": iso(), "stations": [
        {"id": r["id"], "name": r["name"], "dial": r["dial"], "city": r["city"], "genre": r["genre"], "badge": r["badge"],
         "logo": f"/assets/radios/{r['id']}.png", "stream_url": "" if r.get("no_stream") else RADIO_STREAM % r["id"],
         "website": r.get("site", "")} for r in DATA["radios"] if r.get("featured")]}


# ---------------------------------------------------------------- API routes (r=...)
def api(route, params, method, b, u, sess):
    p = route.strip("/").split("/")
    head = p[0]
    arg = lambda k, d="": (params.get(k) or [d])[0]
    if route == "bootstrap": return bootstrap(u, sess)
    if route == "search":
        q = arg("q").strip()
        need(q, 400, "Informe o que buscar")
        return search(q)
    if route == "categories": return categories()
    if route == "category": return category_sections(arg("params")) if arg("params") else charts(arg("region"))
    if route == "genre": return category_sections(arg("genre_id") or arg("params"))
    if route == "charts": return charts(arg("params") or arg("region"))
    if route == "explore": return explore()
    if route == "entity": return entity(arg("type"), arg("id"), u)
    if head in ("artists", "albums", "catalog-playlists") and len(p) == 2 and method == "GET": return entity(head, p[1], u)
    if route == "album":  # continuity: an album by id or name
        key = arg("album") or arg("id")
        aid = key if key in CAT.albums else next((a for a in CAT.albums if fold(CAT.albums[a]["title"]) == fold(key)), None)
        need(aid, 404, "Álbum não encontrado")
        return {"album": cj("album", aid), "tracks": [tj(t) for t in album_tracks(aid)]}
    if route == "like":
        if method == "POST":
            tid = track_in(b.get("track"))
            if tid not in u["likes"]: u["likes"].insert(0, tid)
            return {"ok": True, "liked": True, "count": len(u["likes"])}
        tid = str(b.get("provider_track_id") or b.get("id") or "")
        need(tid, 400, "Faixa inválida")
        if tid in u["likes"]: u["likes"].remove(tid)
        return {"ok": True, "liked": False, "count": len(u["likes"])}
    if route == "library":
        kind, sid = str(b.get("type", "")), str(b.get("source_id") or b.get("id") or "")
        if kind in ("playlist", "mix") and sid in CAT.lists: kind = CAT.lists[sid]["type"]
        need(kind in ("album", "playlist", "mix") and ref(f"{kind}:{sid}"), 404, "Item não encontrado")
        key = f"{kind}:{sid}"
        if method == "POST" and key not in u["saved"]: u["saved"].insert(0, key)
        if method == "DELETE" and key in u["saved"]: u["saved"].remove(key)
        return {"ok": True, "saved": method == "POST", "item": ref(key)}
    if route == "followed-artists":
        aid = str((b.get("artist") or {}).get("id") if method == "POST" else b.get("id") or "")
        need(aid in CAT.artists, 404, "Artista não encontrado")
        if method == "POST" and aid not in u["followed"]: u["followed"].insert(0, aid)
        if method == "DELETE" and aid in u["followed"]: u["followed"].remove(aid)
        return {"ok": True, "followed": method == "POST", "artist": cj("artist", aid)}
    if head == "playlists":
        if len(p) == 1:
            name = str(b.get("name", "")).strip()
            need(name, 400, "Informe o nome da playlist")
            need(len(name) <= 120, 400, "Nome muito longo")
            pid = f"up-{u['username']}-{seq()}"
            u["playlists"].append({"id": pid, "title": name, "tracks": [], "created_at": iso(), "source": "app"})
            return {"ok": True, "playlist": cj("user-playlist", pid, u)}
        pl = next((x for x in u["playlists"] if x["id"] == p[1]), None)
        need(pl, 404, "Playlist não encontrada")
        if len(p) == 2:
            return entity("user-playlist", pl["id"], u)
        if len(p) == 3 and p[2] == "items" and method == "POST":
            tid = track_in(b.get("track"))
            if tid not in pl["tracks"]: pl["tracks"].append(tid)
            return {"ok": True, "playlist": cj("user-playlist", pl["id"], u)}
        if len(p) == 4 and p[2] == "items" and method == "DELETE":
            need(p[3] in pl["tracks"], 404, "Faixa não está na playlist")
            pl["tracks"].remove(p[3])
            return {"ok": True, "playlist": cj("user-playlist", pl["id"], u)}
    if route == "history":
        tid = track_in(b.get("track"))
        u["history"].insert(0, {"track_id": tid, "event": str(b.get("event", "started")), "played_at": iso(), "ts": now(),
                                "play_session_id": str(b.get("play_session_id", ""))})
        STATE["plays"][tid] = STATE["plays"].get(tid, 0) + 1
        return {"ok": True, "count": len(u["history"])}
    if route == "queue":
        need(method == "PUT", 405, "Use PUT")
        q = [track_in(t) for t in b.get("queue") or []]
        u["queue"] = {"queue": q, "current": int(b.get("current", 0)), "position": int(b.get("position", 0)),
                      "shuffle": bool(b.get("shuffle")), "repeat": str(b.get("repeat", "off")), "context": str(b.get("context", "")),
                      "updated_at": iso()}
        return {"ok": True, "queue": dict(u["queue"], queue=[tj(t) for t in q])}
    if route == "preferences/recommendations/reset":
        need(b.get("confirm") is True, 400, "Confirme a redefinição")
        u["reco_after"] = now()
        u["reco_resets"].append(iso())
        return {"ok": True, "reset_at": u["reco_resets"][-1]}
    if route == "recommendations":
        try: limit = int(arg("limit", "20"))
        except ValueError: limit = 20
        return {"items": [tj(t) for t in recommendations(u, limit)]}
    if head in ("radio", "related") and len(p) == 2:
        ids = radio_of(p[1]) if head == "radio" else related_of(p[1])
        return {"seed": tj(p[1]), "items": [tj(t) for t in ids]}
    if route == "discovery/resolve":
        w = b.get("track") or {}
        title, artist = fold(w.get("title")), fold(w.get("artist"))
        need(title, 400, "Faixa inválida")
        cand = [t for t in CAT.order if not CAT.tracks[t].get("no_stream") and fold(CAT.tracks[t]["title"]) == title
                and fold(CAT.artists[CAT.tracks[t]["artist_id"]]["name"]) == artist]
        cand.sort(key=lambda t: abs(CAT.tracks[t]["duration"] - float(w.get("duration") or 0)))
        return {"ok": True, "track": tj(cand[0]) if cand else None}
    if route == "playback/resolve":
        w = b.get("track") or {}
        tid = str(w.get("provider_track_id") or w.get("id") or "")
        u["resolves"].append({"track_id": tid, "blackbox_attempt": b.get("blackbox_attempt", ""), "at": iso()})
        del u["resolves"][:-100]
        if tid in STATE["expired_streams"]: STATE["expired_streams"].remove(tid)
        t = CAT.tracks.get(tid)
        if not t: return {"resolution": {"playback_url": "", "error": "track_not_found"}}
        if t.get("no_stream"): return {"resolution": {"playback_url": "", "error": t["no_stream"], "provider_track_id": tid}}
        return {"resolution": {"playback_url": STREAM % tid, "provider_track_id": tid, "mime_type": "audio/wav",
                               "duration_ms": min(t["duration"], 60) * 1000, "expires_at": iso(now() + 3600)}}
    if route == "playback/state":
        if method == "GET": return {"state": pstate(u)}
        need(method == "PUT", 405, "Use PUT")
        return put_state(u, sess, b)
    if route == "playback/radio" and method == "POST": return claim_radio(u, sess, b)
    if route == "integrations":
        return {"items": {k: {"provider": k, "label": v, "status": "CONECTADA" if u["integrations"].get(k) else "DESCONECTADA",
                              "account": u["integrations"].get(k) or "", "connect_url": CONNECT_URL} for k, v in PROVIDERS.items()}}
    if route in ("imports/providers", "provider-playlists"):
        prov = arg("provider")
        return {"provider": prov, "items": [pl_json(prov, x) for x in provider_lists(u, prov)]}
    if route in ("imports/analyze", "music/analyze-link") and method == "POST":
        prov, x = by_link(b.get("url"))
        return dict(pl_json(prov, x), ok=True, tracks=[tj(t) for t in x["tracks"] if t in CAT.tracks])
    if route == "music/import-jobs":
        if method == "GET":
            advance_jobs(u)
            return {"items": u["jobs"], "jobs": u["jobs"]}
        return start_import(u, b)
    if route == "music/import-provider-playlist" and method == "POST":
        need(b.get("external_playlist_id"), 400, "Playlist inválida")
        return start_import(u, {"provider": b.get("provider"), "source_id": b["external_playlist_id"]})
    if route in ("music/import-jobs/library", "music/import-provider-library") and method == "POST":
        prov = b.get("provider")
        jobs = [new_job(u, prov, x) for x in provider_lists(u, prov)]
        return {"ok": True, "count": len(jobs), "imported": len(jobs), "jobs": jobs}
    raise HttpError(404, "Rota desconhecida: " + route)


# ---------------------------------------------------------------- HTTP
LOGIN_PAGE = """<!doctype html><html lang="pt-BR"><head><meta charset="utf-8"><title>DORBERIO Music — Entrar</title></head>
<body><h1>DORBERIO Music</h1>%s<form method="post" action="/"><input type="hidden" name="csrf" value="%s">
<label>Usuário <input name="username" autocomplete="username"></label>
<label>Senha <input type="password" name="password" autocomplete="current-password"></label>
<button type="submit">Entrar</button></form></body></html>"""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "DorberioStandIn/1.0"

    def log_message(self, fmt, *args):
        if VERBOSE: sys.stderr.write("standin: %s %s\n" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-", fmt % args))

    def do_GET(self): self.serve()
    def do_HEAD(self): self.serve()
    def do_POST(self): self.serve()
    def do_PUT(self): self.serve()
    def do_DELETE(self): self.serve()

    # -- responses
    def send(self, code, body, ctype, headers=()):
        self.status = code
        self.send_response(code)
        for k, v in headers: self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD": self.wfile.write(body)

    def json(self, code, obj, headers=()):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8", headers)

    def bytes_ranged(self, data, ctype):
        rng = self.headers.get("Range", "")
        hdrs = [("Accept-Ranges", "bytes"), ("Cache-Control", "private, max-age=600")]
        if rng.startswith("bytes="):
            a, _, z = rng[6:].split(",")[0].strip().partition("-")
            try:
                start, end = (len(data) - int(z), len(data) - 1) if a == "" else (int(a), int(z) if z else len(data) - 1)
            except ValueError:
                start, end = 0, len(data) - 1
            end = min(end, len(data) - 1)
            if start < 0 or start >= len(data) or start > end:
                return self.send(416, b"", ctype, [("Content-Range", f"bytes */{len(data)}")])
            return self.send(206, data[start:end + 1], ctype, hdrs + [("Content-Range", f"bytes {start}-{end}/{len(data)}")])
        self.send(200, data, ctype, hdrs)

    def cookies(self):
        out = {}
        for part in (self.headers.get("Cookie") or "").split(";"):
            k, _, v = part.strip().partition("=")
            if k: out[k] = v
        return out

    def session(self):
        sid = self.cookies().get(COOKIE, "")
        s = STATE["sessions"].get(sid)
        return (s, STATE["users"][s["user"]]) if s else (None, None)

    # -- dispatch
    def serve(self):
        self.status = 0
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0].lower().rstrip(".")
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""
        try:
            if url.path.startswith("/__standin/"): return self.control(url.path[len("/__standin/"):], raw)
            with LOCK: knobs = dict(STATE["knobs"])
            if knobs["down"]: raise HttpError(503, "Serviço temporariamente indisponível")
            if knobs["delay_ms"]: time.sleep(knobs["delay_ms"] / 1000)
            if host == "streaming.example": self.web(url, raw)
            elif host == "music.streaming.example": self.streams(url)
            elif host == "music.example": self.music(url)
            else: raise HttpError(404, "Host desconhecido: " + host)
        except HttpError as e:
            self.json(e.code, dict(e.extra, error=str(e)))
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:
            traceback.print_exc()
            self.json(500, {"error": "Erro interno do stand-in: %s" % e})
        finally:
            with LOCK:
                STATE["requests"].append({"at": iso(), "method": self.command, "host": host, "path": self.path, "status": self.status})
                del STATE["requests"][:-300]

    def body_json(self, raw):
        if not raw.strip(): return {}
        try: b = json.loads(raw)
        except ValueError: raise HttpError(400, "JSON inválido")
        need(isinstance(b, dict), 400, "JSON inválido")
        return b

    def web(self, url, raw):
        path, params = url.path, parse_qs(url.query)
        if path == "/" and self.command in ("GET", "HEAD"): return self.login_page()
        if path == "/" and self.command == "POST": return self.login(raw)
        if path.startswith("/downloads/"):
            up, name = update_info()
            need(path == "/downloads/" + name, 404, "Arquivo não encontrado")
            data = apk_bytes(up["version_code"], up["size"])
            if STATE["knobs"]["update"] == "corrupt": data = data[:-1] + bytes([data[-1] ^ 0xFF])
            return self.bytes_ranged(data, "application/vnd.android.package-archive")
        if path == "/api/index.php" and (params.get("r") or [""])[0] == "app/update":
            with LOCK: return self.json(200, update_check(params))
        if path not in ("/api/index.php", "/api/connect.php", "/api/blackbox.php"): raise HttpError(404, "Não encontrado")
        b = self.body_json(raw) if self.command in ("POST", "PUT", "DELETE") else {}
        with LOCK:
            sess, u = self.session()
            if not sess: raise HttpError(401, "Sessão expirada")
            if self.command != "GET" and self.headers.get("X-CSRF-Token", "") != sess["csrf"]:
                raise HttpError(403, "CSRF inválido")
            if path == "/api/blackbox.php":
                need(self.command == "POST", 405, "Use POST")
                STATE["blackbox"].append({"at": iso(), "user": u["username"], "body": b})
                del STATE["blackbox"][:-500]
                return self.json(200, {"ok": True, "recorded": len(STATE["blackbox"])})
            if path == "/api/connect.php":
                return self.json(200, connect(u, (params.get("action") or [""])[0], self.command, b))
            return self.json(200, api((params.get("r") or [""])[0], params, self.command, b, u, sess))

    def login_page(self, error="", status=200):
        gid = "g" + secrets.token_urlsafe(18)
        token = secrets.token_urlsafe(24)
        with LOCK:
            STATE["guests"][gid] = token
            while len(STATE["guests"]) > 500: STATE["guests"].pop(next(iter(STATE["guests"])))
        msg = '<p class="error">%s</p>' % html.escape(error) if error else ""
        self.send(status, (LOGIN_PAGE % (msg, token)).encode(), "text/html; charset=utf-8",
                  [("Set-Cookie", f"{COOKIE}={gid}; Path=/; Secure; HttpOnly; SameSite=Lax"), ("Cache-Control", "no-store")])

    def login(self, raw):
        form = {k: v[0] for k, v in parse_qs(raw.decode("utf-8", "replace"), keep_blank_values=True).items()}
        with LOCK:
            gid = self.cookies().get(COOKIE, "")
            token = STATE["guests"].get(gid)
            if not token or token != form.get("csrf"):
                err = "Formulário expirado. Tente novamente."
            else:
                STATE["guests"].pop(gid, None)
                u = STATE["users"].get(form.get("username", "").strip().lower())
                if u and secrets.compare_digest(u["password"], form.get("password", "")):
                    sid = secrets.token_urlsafe(24)
                    STATE["sessions"][sid] = {"user": u["username"], "csrf": secrets.token_urlsafe(24), "created_at": iso(),
                                              "device_id": ""}
                    return self.send(302, b"", "text/html; charset=utf-8",
                                     [("Location", "/"), ("Set-Cookie", f"{COOKIE}={sid}; Path=/; Secure; HttpOnly; SameSite=Lax")])
                err = "Usuário ou senha inválidos"
        self.login_page(err)

    def streams(self, url):
        parts = url.path.strip("/").split("/")
        need(len(parts) == 3 and parts[:2] == ["api", "stream"], 404, "Não encontrado")
        tid = parts[2].removesuffix(".wav")
        with LOCK:
            sess, _ = self.session()
            if not sess: raise HttpError(401, "Sessão expirada")
            t = CAT.tracks.get(tid)
            need(t and not t.get("no_stream"), 404, "Stream indisponível")
            # fail_stream_once: the stream URL handed out so far expires (410) until the track is resolved again
            fails, expired = STATE["knobs"]["fail_stream_once"], STATE["expired_streams"]
            if tid in fails:
                fails.remove(tid)
                expired.append(tid)
            if tid in expired: raise HttpError(410, "Link de stream expirado")
        self.bytes_ranged(tone(tid, min(int(t["duration"]), 60)), "audio/wav")

    def music(self, url):
        path = url.path
        if path == "/radios/catalog-br.json": return self.json(200, radio_catalog_br(), [("Cache-Control", "max-age=300")])
        if path == "/radios/catalog.json": return self.json(200, radio_catalog_featured(), [("Cache-Control", "max-age=300")])
        for prefix, ok in (("/assets/radios/", lambda i: i in CAT.radios), ("/assets/art/", lambda i: i in art_ids())):
            if path.startswith(prefix) and path.endswith(".png"):
                key = path[len(prefix):-4]
                need(ok(key), 404, "Imagem não encontrada")
                return self.send(200, png(key), "image/png", [("Cache-Control", "max-age=86400")])
        if path.startswith("/radios/stream/"):
            r = CAT.radios.get(path[len("/radios/stream/"):])
            need(r and not r.get("no_stream"), 404, "Rádio fora do ar")
            return self.bytes_ranged(tone("radio:" + r["id"], 60), "audio/wav")
        raise HttpError(404, "Não encontrado")

    def control(self, what, raw):
        with LOCK:
            if what == "reset" and self.command == "POST":
                reset()
                META["resets"] += 1
                return self.json(200, {"ok": True, "resets": META["resets"]})
            if what == "state" and self.command == "GET":
                return self.json(200, dict(STATE, meta=META))
            if what == "expire" and self.command == "POST":
                n = len(STATE["sessions"])
                STATE["sessions"].clear()
                return self.json(200, {"ok": True, "expired": n})
            if what == "set" and self.command == "POST":
                b = self.body_json(raw)
                knobs = STATE["knobs"]
                for k, v in b.items():
                    need(k in knobs, 400, "Chave desconhecida: " + k)
                    if k == "update": need(v in ("none", "optional", "mandatory", "corrupt"), 400, "update: none|optional|mandatory|corrupt")
                    if k == "fail_stream_once": v = [v] if isinstance(v, str) else list(v)
                    knobs[k] = v
                return self.json(200, {"ok": True, "knobs": knobs})
        raise HttpError(404, "Controle desconhecido")


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, addr, ctx):
        super().__init__(addr, Handler)
        self.ctx = ctx

    def get_request(self):  # the TLS handshake runs in the request's own thread, on first read
        sock, addr = self.socket.accept()
        return self.ctx.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr

    def handle_error(self, request, client_address):
        if VERBOSE: traceback.print_exc()


def main():
    global VERBOSE
    ap = argparse.ArgumentParser(description="Stand-in for DORBERIO Music's servers")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--cert", default="target/standin/cert.pem")
    ap.add_argument("--key", default="target/standin/key.pem")
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("-v", "--verbose", action="store_true")
    a = ap.parse_args()
    VERBOSE = a.verbose
    with open(a.data, encoding="utf-8") as f: DATA.update(json.load(f))
    CAT.load(DATA)
    reset()
    META["started_at"] = iso()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert, a.key)
    srv = Server((a.host, a.port), ctx)
    print(f"standin: https://{a.host}:{a.port} (streaming.example, music.streaming.example, music.example)", flush=True)
    try: srv.serve_forever()
    except KeyboardInterrupt: pass


if __name__ == "__main__":
    main()
