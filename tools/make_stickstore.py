#!/usr/bin/env python3
"""Writes src/main/assets/stickstore.dat: 512 boards x 41 sticks, each stick six little-endian
float32 (centre x,y,z, unit axis x,y,z), as read by GameView.LoadSticksFromStore. Each board is
a simulated drop: every new stick rests on the earlier sticks it touches (by the exact test of
GameView._builduplist), so the first 11/21/31/41 sticks of a board are each a valid board.
StickstoreTest checks the file against the game's own code. Standard library only."""
import math, os, random, struct
from array import array

BOARDS, PER = 512, 41
EXTENT, RADIUS, BODY, TIP = 1.92, 0.08, 1.76, 0.16   # GameView stick size
TARGET = (0.96, -0.96, 0.0)                          # camera target at start (InitCamera)
SPREAD = 4.0        # centres lie in a disc of this radius around the target; sticks whose
                    # tips leave the portrait screen are thrown again, so piles are taller than wide
DZMAX = 0.3         # largest axis z (slope ~0.31), keeps tilts modest
SLACK = 0.004       # extra height kept in the drop so float32 rounding cannot break margins
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'stickstore.dat')

_f = array('f', [0.0])
def f32(x):                      # round to float32 like one Java float operation
    _f[0] = x
    return _f[0]

def touch(si, sii, f=f32):
    """Port of one (i, ii) step of _builduplist with float32 rounding (pass f=float for a
    double version). Returns None if skipped as parallel, else (t1, t2, p1z, p2z, tdist,
    crossed) where crossed means neither t was clamped."""
    (xi, yi, zi, ta, tb, tc), (xii, yii, zii, td, te, tf) = si, sii
    dxey = f(f(ta * te) - f(tb * td))
    if abs(dxey) < f(1e-7): return None
    diffx, diffy = f(xii - xi), f(yii - yi)
    t1 = f(f(f(te * diffx) - f(td * diffy)) / dxey)
    t2 = f(f(f(tb * diffx) - f(ta * diffy)) / dxey)
    e = f(BODY)
    crossed = -e <= t1 <= e and -e <= t2 <= e
    t1, t2 = max(-e, min(e, t1)), max(-e, min(e, t2))
    p1 = (f(xi + f(ta * t1)), f(yi + f(tb * t1)), f(zi + f(tc * t1)))
    p2 = (f(xii + f(td * t2)), f(yii + f(te * t2)), f(zii + f(tf * t2)))
    dx, dy = f(p1[0] - p2[0]), f(p1[1] - p2[1])
    tdist = f(math.sqrt(f(f(dx * dx) + f(dy * dy))))
    return t1, t2, p1[2], p2[2], tdist, crossed

def seg_xy(a, b):
    """Closest approach in xy of the full axes (+-1.92) of sticks a, b: (dist, ta, tb)."""
    def at(s, t): return (s[0] + s[3] * t, s[1] + s[4] * t)
    def proj(p, s):              # parameter on s nearest to point p, clamped to the stick
        t = ((p[0] - s[0]) * s[3] + (p[1] - s[1]) * s[4]) / (s[3] ** 2 + s[4] ** 2)
        return max(-EXTENT, min(EXTENT, t))
    den = a[3] * b[4] - a[4] * b[3]
    if abs(den) > 1e-12:         # axes cross within both sticks: distance 0 there
        ta = (b[4] * (b[0] - a[0]) - b[3] * (b[1] - a[1])) / den
        tb = (a[4] * (b[0] - a[0]) - a[3] * (b[1] - a[1])) / den
        if abs(ta) <= EXTENT and abs(tb) <= EXTENT: return 0.0, ta, tb
    cands = [(ta, proj(at(a, ta), b)) for ta in (-EXTENT, EXTENT)]      # else an end is nearest
    cands += [(proj(at(b, tb), a), tb) for tb in (-EXTENT, EXTENT)]
    return min((math.dist(at(a, ta), at(b, tb)), ta, tb) for ta, tb in cands)

def camera():                    # setLookAtM * perspectiveM for the start camera on 1080x1920
    al, be = math.radians(-45), math.radians(45)
    eye = [TARGET[k] + 19.2 * v for k, v in enumerate((math.cos(be) * math.cos(al), math.cos(be) * math.sin(al), math.sin(be)))]
    fw = [TARGET[k] - eye[k] for k in range(3)]; n = math.hypot(*fw); fw = [v / n for v in fw]
    s = [fw[1], -fw[0], 0.0]; n = math.hypot(*s); s = [v / n for v in s]       # fw x up(0,0,1)
    u = [s[1] * fw[2] - s[2] * fw[1], s[2] * fw[0] - s[0] * fw[2], s[0] * fw[1] - s[1] * fw[0]]
    fy = 1 / math.tan(math.radians(42) / 2); fx = fy / (1080 / 1920)
    def project(p):              # world point -> pixel (x right, y up)
        q = [p[k] - eye[k] for k in range(3)]
        x, y, w = sum(a * b for a, b in zip(s, q)), sum(a * b for a, b in zip(u, q)), sum(a * b for a, b in zip(fw, q))
        return (fx * x / w + 1) * 540, (fy * y / w + 1) * 960
    return project
PROJECT = camera()

def on_screen(st, margin=40):
    for t in (-EXTENT, EXTENT):
        x, y = PROJECT([st[k] + st[3 + k] * t for k in range(3)])
        if not (margin <= x <= 1080 - margin and margin <= y <= 1920 - margin): return False
    return True

def check_pair(lo, hi):
    """True if stick hi may rest on the earlier stick lo: every game touch (either order) has hi
    higher by 0.16 at a real crossing or 0.02 at clamped points, and a physical xy overlap of
    the axes is always a recorded touch with room for both radii."""
    if abs(lo[3] * hi[4] - lo[4] * hi[3]) < 0.02: return False          # nearly parallel
    for a, b, sign in ((lo, hi, 1), (hi, lo, -1)):
        r = touch(a, b)
        if r and r[4] <= f32(TIP) and sign * (r[3] - r[2]) < (2 * RADIUS if r[5] else 0.02): return False
    d, tl, th = seg_xy(lo, hi)
    if d < 2 * RADIUS:
        r = touch(lo, hi)
        if r is None or r[2] > r[3] or r[4] > f32(TIP): return False      # overlap the game misses
        if hi[2] + hi[5] * th - lo[2] - lo[5] * tl < math.sqrt((2 * RADIUS) ** 2 - d * d) - 1e-4: return False
    return True

def drop(board, th, cx, cy):
    """Lowest resting pose of a stick at angle th, centre (cx, cy) on the earlier sticks: minimise
    centre height z0 over the axis z dz, subject to z0 + dz*t >= bound at each touch point."""
    dz = 0.0
    for _ in range(4):           # touch parameters depend slightly on the tilt: iterate
        h = math.sqrt(1 - dz * dz)
        st = (cx, cy, 0.0, h * math.cos(th), h * math.sin(th), dz)
        cons = [(EXTENT, RADIUS), (-EXTENT, RADIUS)]                     # both tips above ground
        for lo in board:
            if math.hypot(lo[0] - cx, lo[1] - cy) > 2 * EXTENT + 0.3: continue
            r = touch(lo, st, float)                                     # lo = i, new stick = ii
            if r and r[4] <= TIP + 0.02:
                cons.append((r[1], r[2] + (2 * RADIUS if r[5] else 0.02) + SLACK))
            d, tl, tn = seg_xy(lo, st)
            if d < 2 * RADIUS + 0.02:                                    # room for both radii
                gap = math.sqrt(max(0.0, (2 * RADIUS) ** 2 - d * d))
                cons.append((tn, lo[2] + lo[5] * tl + gap + SLACK))
        g = lambda z: max(b - z * t for t, b in cons)                   # convex in dz
        a, b = -DZMAX, DZMAX
        for _ in range(60):                                              # ternary search
            m1, m2 = a + (b - a) / 3, b - (b - a) / 3
            a, b = (a, m2) if g(m1) <= g(m2) else (m1, b)
        dz = (a + b) / 2
    h = math.sqrt(1 - dz * dz)
    return tuple(map(f32, (cx, cy, g(dz), h * math.cos(th), h * math.sin(th), dz)))

def make_board(rng):
    board, throws = [], 0
    while len(board) < PER:
        throws += 1
        if throws > 20000: board, throws = [], 0                       # start the board again
        r, phi, th = SPREAD * math.sqrt(rng.random()), rng.uniform(0, 2 * math.pi), rng.uniform(0, 2 * math.pi)
        cx, cy = TARGET[0] + r * math.cos(phi), TARGET[1] + r * math.sin(phi)
        if not on_screen((cx, cy, 0.3, math.cos(th), math.sin(th), 0.0)): continue    # quick pre-test
        if any(abs(math.cos(th) * s[4] - math.sin(th) * s[3]) < 0.03 for s in board): continue
        st = drop(board, th, cx, cy)
        if st[2] <= 1.5 and on_screen(st) and all(check_pair(lo, st) for lo in board):
            board.append(st)     # otherwise throw this stick again
    return board

def main():
    rng = random.Random(20240611)
    with open(OUT, 'wb') as fh:
        for n in range(BOARDS):
            for st in make_board(rng): fh.write(struct.pack('<6f', *st))

if __name__ == '__main__':
    main()
