#!/usr/bin/env python3
"""Writes every data resource of the game to src/main/resources/r/<id>.

Run from the project root:  python3 data/make_data.py
The game's own formats are big-endian. Art and sound are blank placeholders:
each image is one flat colour (a 1-entry palette); only the frame rectangles
matter. Edit the act grids and object lists near the end of this file.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')


def put(rid, data):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)


def shorts(values):
    return struct.pack('>%dh' % len(values), *values)


def sbytes(values):  # -1 is written as 255
    return bytes(v & 255 for v in values)


def png(w, h, rgb):
    """An indexed-colour PNG (type 3, depth 8) of one flat colour."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    rows = (b'\0' * (w + 1)) * h  # each row: filter byte 0, then palette index 0 per pixel
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def pack(sizes, max_w=1024):
    """Places frames of the given (w, h) in rows; returns the rectangles and the image size."""
    rects, x, y, row_h, img_w = [], 0, 0, 0, 0
    for w, h in sizes:
        if x + w > max_w:
            x, y, row_h = 0, y + row_h, 0
        rects.append((x, y, w, h))
        x, row_h, img_w = x + w, max(row_h, h), max(img_w, x + w)
    return rects, img_w, y + row_h


def sprite_sets(ids, rgb, sets):
    """ids = (image, rects, sets); sets = [(frames, w, h), ...]: set k is Sprite[k][0..frames-1]."""
    image_id, rects_id, sets_id = ids
    rects, w, h = pack([(fw, fh) for n, fw, fh in sets for _ in range(n)])
    assert len(rects) <= 256, 'rectangle indices are bytes'
    put(image_id, png(w, h, rgb))
    put(rects_id, shorts([v for r in rects for v in r]))
    table, first = [len(sets)], 0
    for n, _, _ in sets:
        table += [n] + list(range(first, first + n))
        first += n
    put(sets_id, bytes(table))


# ---- colours (one per image; palettes 48, 49 and 54 repeat their image's colour) ----
WHITE, GOLD, YELLOW, GREY = (255, 255, 255), (255, 190, 0), (255, 255, 0), (200, 200, 200)
TILE_RGB = [(40, 170, 40), (150, 100, 50), (120, 120, 140)]  # zones 0, 1, 2
ENEMY_RGB = [(230, 30, 30), (210, 0, 170)]                    # zones 0, 1
EXPLOSION_RGB, BOSS_RGB = (255, 120, 0), (255, 80, 160)
ACTOR_RGB = [(0, 210, 210), None, (170, 170, 170)]            # zones 0, 2

# ---- 0: texts, one per line (index = line number) ----
TEXTS = ['New game', 'Resume', 'Sound: on', 'Sound: off', 'Vibration: on', 'Vibration: off',
         'Exit', 'Menu', 'Zone', '', 'Loading', 'Pause'] + [''] * 13 + [
         'Score', 'Time bonus', 'Ring bonus', 'Act clear', 'Time over', 'Game over', 'The end',
         '', '', '', 'Act']
assert len(TEXTS) == 36

# ---- HUD images ----
HUD = {2: (16, 16, WHITE),   # lives icon
       3: (16, 16, GOLD),    # rings / clock icon
       4: (88, 12, YELLOW),  # digits 0-9 and ':', split in 11 frames of 8x12
       5: (20, 12, GREY)}    # pause softkey icon

# ---- sprite sets: (frames, width, height) per set ----
WALK_SETS = (6, 8, 9, 16, 18, 19)  # stepped by walkPhase / maxSpeed: 12 frames
PLAYER = [(12 if k in WALK_SETS else 2 if k in (21, 22) else 1, 52, 48) for k in range(27)]
LEVEL_OBJECTS = [
    (1, 16, 16),  # 0
    (9, 32, 32),  # 1  item box [0], its content [1 + type id]
    (1, 32, 32),  # 2  broken box
    (1, 32, 32),  # 3  box, drawn while the box animation is on frame 0
    (1, 16, 48),  # 4  checkpoint, type 8 (its height offsets a respawn)
    (1, 16, 16),  # 5  checkpoint lit, state 1
    (4, 16, 16),  # 6  ring animation (its frame count sizes the ring animator)
    (1, 32, 16),  # 7  spring, type 9
    (1, 32, 16),  # 8  spring sprung, state 1
    (1, 16, 16), (1, 16, 16), (1, 16, 16)] + [  # 9-11
    (1, 32, 32)] * 4 + [  # 12-15  type 15: [12 + type id]
    (1, 32, 32)] * 4      # 16-19  hazard, type 4: [16 + (type id & 3)]
BOSS_OBJECTS = [(1, 32, 32), (4, 32, 32), (2, 24, 24)]  # 1: defeat animation
ENEMIES = [(2, 24, 24), (1, 16, 16), (1, 16, 16), (2, 24, 24), (4, 16, 16), (2, 24, 24), (4, 16, 16)]
ACTORS = [(1, 16, 16), (1, 32, 32), (1, 32, 32), (1, 32, 32), (4, 32, 32)]  # 4: 64x64 in quarters
BOSS_SIZES = [(64, 64), (64, 64), (40, 24), (40, 24), (16, 16), (16, 16), (24, 24), (16, 16),
              (16, 16), (24, 24), (24, 24), (32, 32), (40, 24), (40, 24), (24, 24)]
BOSS = [(2 if k in (2, 3, 5, 6, 11, 12, 13, 14) else 1, w, h) for k, (w, h) in enumerate(BOSS_SIZES)]

# ---- tiles: 82 frames of 32x32 per zone; the map cells ----
TILE_COUNT = 82
# map character -> (tile frame < TILE_COUNT, shape 0..18, surface offset in px); -1 = empty / not solid.
# The shape picks Renderable.slopeTable[shape] (surface heights from the cell top); the offset
# (an even number of px, -128..126) is added to it, so a surface can sit below the cell top
# (offset > 0) or rise above it (offset < 0, only for a cell whose cell above is empty).
CELLS = {'.': (-1, -1, 0),
         '#': (0, 0, 0),    # solid flat ground
         # a 4-cell slope rising 32 px to the right (shape 2: 8 px a cell). Its first cell sits in
         # the floor row and rises above that row's top; the other three sit in the row above.
         # (Walking from a floor at a row top into a cell of the row above is blocked.)
         'a': (1, 2, -8),   # floor row: surface 0 -> -8 px
         'b': (2, 2, 16),   # row above: 24 -> 16
         'c': (3, 2, 8),    # 16 -> 8
         'd': (4, 2, 0),    # 8 -> 0, then flat '#' in that row
         # a 4-cell slope falling 32 px to the right (shape 4), all in the row above the floor
         'e': (5, 4, 0),    # 0 -> 8
         'f': (6, 4, 8),    # 8 -> 16
         'g': (7, 4, 16),   # 16 -> 24
         'h': (8, 4, 24),   # 24 -> 32 (the floor row's top)
         # flat ground whose cells 80 and 81 hurt the player standing on them in zone 1
         'x': (80, 0, 0),
         'y': (81, 0, 0),
         'w': (9, 1, 0)}    # flat ground of shape 1: the reaching enemy (type 13) walks only on it
PLATFORM_CHUNK = 1       # chunk ids 0 ('..') and 1 ('##') are the same in every zone

# ---- acts: (height in blocks, grid). One character per 32-px cell (see CELLS); every row
# as wide as the act (a multiple of 8 cells = 256-px blocks). A grid shorter than height*8
# rows is padded on top with '.' rows, so only the bottom part needs to be written.
# START is the player's start cell (x, y) per act, as in the code: its feet stand on top of
# that cell, which must be solid flat ground with 2+ empty cells above.
START = {(0, 0): (4, 37), (0, 1): (4, 47), (1, 0): (4, 21), (1, 1): (4, 48), (1, 2): (4, 18), (2, 0): (1, 10)}
ACTS_PER_ZONE = [2, 3, 1]
ACTS = {
    (0, 0): (5, "\n".join(['.' * 64] * 5 + ['#' * 64] * 3)),  # rows 32..39
    (0, 1): (7, """
................................................................................................................................................................
......................................................................................................................####......................................
................................................................................................................................................................
................................................................................................................................................................
................................................................................................................................................................
.................................###..#.........................................................................................................................
...........bcd##efgh.bcd###...........#.........................................................................................................................
##########a#########a###########################################################################################################################################
################################################################################################################################################################
################################################################################################################################################################
################################################################################################################################################################
################################################################################################################################################################
################################################################################################################################################################
################################################################################################################################################################
################################################################################################################################################################
################################################################################################################################################################
"""),  # rows 40..55. From the start (4, 47) rightwards: flat floor 0-9; slope up 10-13 to
    # a step 14-15 (row 46) and down 16-19; slope up 20-23 to a ledge 24-26 that drops onto the
    # floor at 27; a ceiling over 33-35 (row 45, 64 px above the floor); a wall at 38 (rows 45-46),
    # low enough to jump; then the item boxes, a checkpoint, a spring and a hazard on the floor;
    # then platforms, the swinging bars, a seesaw, blocks and pistons, a ceiling over 118-121
    # (row 41) where the rising block crushes its rider
    (1, 0): (3, """
................................................................................................
................................................................................................
................................................................................................
................................................................................................
................................................................................................
############xyxy######################wwwwwwwww#################################################
################################################################################################
################################################################################################
"""),  # rows 16..23: cells 80, 81 at 12-15; shape-1 ground at 38-46
    (1, 1): (7, """
########################################
########################################
########################################
########################################
########################################
########################################
########################################
########################################
"""),  # rows 48..55
    (1, 2): (3, """
........................................
........................................
########################################
########################################
########################################
########################################
########################################
########################################
"""),  # rows 16..23
    (2, 0): (2, """
........................................
........................................
########################################
########################################
########################################
########################################
########################################
########################################
"""),  # rows 8..15
}
# Objects per act: (type, id, x, y) in pixels from the act's top-left.
# Types: 0 a row of rings, 1 a column, 50 a triangle (id: one bit a ring, 0 = all); 2 an item
# box (id: 0 ten rings, 1 invincibility, 2 a shield, 3 a life); 8 a checkpoint; 9 a spring;
# 4 a hazard (id & 3: its frame set); 15 the act's end (id: its frame set), where the exit run starts.
# Platforms (id: the travel, 2 px a step, negative up or left): 24 and 57 move sideways, 23 and 56
# up and down (56 and 78 crush a rider against a ceiling), 7 falls once stood on, 21 and 22 tip
# and fall; in zone 1, 86 moves sideways, 85 up and down, 63 stays; 74 and 75 swing
# (id pairs them); 84 a seesaw (id: how far it sinks, 32 px a step); pistons 79 (id: -1 to -3, its
# reach) and 88 hurt. 10 an enemy (id: 11 flyer, 12 patroller, 13 reacher, 14 and 15 throwers).
# 80 the boss of zone 2 (its body's top-left where it stands); its defeat ends the act.
OBJECTS = {(0, 0): [(0, 0, 400, 1160), (1, 0, 560, 1112), (50, 0, 700, 1064), (21, 0, 1300, 1100),
                    (22, 0, 1450, 1100), (15, 0, 1850, 1152)],
           (0, 1): [(0, 0, 400, 1400), (2, 0, 1344, 1472), (2, 0, 1408, 1400), (2, 1, 1472, 1472), (2, 2, 1600, 1472),
                    (2, 3, 1728, 1472), (8, 0, 1856, 1456), (9, 0, 1984, 1488), (1, 0, 1992, 1240),
                    (4, 0, 2112, 1472), (24, 48, 2300, 1420), (23, -40, 2600, 1440), (7, 0, 2800, 1420),
                    (74, 0, 3200, 1292), (75, 0, 3184, 1292), (84, 1, 3500, 1430), (56, -48, 3800, 1440),
                    (57, 48, 4000, 1420), (78, -48, 4200, 1440), (79, -2, 4400, 1344), (88, 0, 4600, 1440),
                    (15, 0, 4900, 1472)],
           (1, 0): [(10, 11, 700, 600), (10, 12, 1000, 640), (10, 13, 1300, 648), (10, 14, 1800, 648),
                    (10, 15, 2100, 648), (15, 0, 2900, 640)],
           (1, 1): [(63, 0, 300, 1450), (85, -40, 800, 1440), (86, 40, 950, 1450), (15, 0, 1120, 1504)],
           (1, 2): [(15, 0, 1120, 544)],
           (2, 0): [(80, 0, 800, 256)]}
ACT_MAP = [77, 79, 82]      # + act
ACT_OBJECTS = [83, 85, 88]  # + act


def grid_of(zone, act):
    height, text = ACTS[(zone, act)]
    rows = text.split()
    width = len(rows[0])
    assert width % 8 == 0 and all(len(r) == width for r in rows) and len(rows) <= height * 8
    grid = ['.' * width] * (height * 8 - len(rows)) + list(rows)
    x, y = START[(zone, act)]
    assert CELLS[grid[y][x]][1:] == (0, 0) and grid[y - 1][x] == grid[y - 2][x] == '.', (zone, act)
    return grid


def objects(bw, bh, records):
    """Block count, records per block, record count, then (type, id, x/2, y/2) in block order."""
    per_block = [[] for _ in range(bw * bh)]
    for t, i, x, y in records:
        per_block[y // 256 * bw + x // 256].append((t, i, x % 256 // 2, y % 256 // 2))
    assert all(len(b) < 256 for b in per_block)
    return (shorts([bw * bh]) + bytes(len(b) for b in per_block) + shorts([len(records)])
            + b''.join(sbytes(r) for b in per_block for r in b))


def zone_maps(zone):
    """Cuts the zone's act grids into 256-px blocks of 4x8 two-cell chunks (deduplicated)."""
    # 2-character chunk -> chunk id. Empty chunks use id 0 rather than -1 (the tile drawer
    # indexes the chunk table before checking), and the platform layers use id 1.
    chunks = {'..': 0, '##': 1}
    blocks = {}                  # 32 chunk ids (col + row*4) -> block id
    for act in range(ACTS_PER_ZONE[zone]):
        grid = grid_of(zone, act)
        bw, bh = len(grid[0]) // 8, len(grid) // 8
        ids = []
        for by in range(bh):
            for bx in range(bw):
                key = tuple(chunks.setdefault(grid[by * 8 + r][bx * 8 + c * 2:bx * 8 + c * 2 + 2], len(chunks))
                            for r in range(8) for c in range(4))
                ids.append(blocks.setdefault(key, len(blocks)))
        put(ACT_MAP[zone] + act, shorts([bw, bh] + ids))
        put(ACT_OBJECTS[zone] + act, objects(bw, bh, OBJECTS[(zone, act)]))
    pairs = [CELLS[c][0] for pair in chunks for c in pair]
    put(65 + zone, shorts([len(chunks)] + pairs))
    put(68 + zone, shorts([i for key in blocks for i in key]))
    shapes, offsets = [-1] * TILE_COUNT, [0] * TILE_COUNT
    for frame, shape, offset in CELLS.values():
        if frame >= 0:
            assert frame < TILE_COUNT and 0 <= shape <= 18 and offset % 2 == 0 and -128 <= offset < 128
            shapes[frame], offsets[frame] = shape, offset // 2
    put(71 + zone, sbytes(shapes))
    put(74 + zone, sbytes(offsets))  # surface offsets in px, halved (doubled again at load)


def wav(seconds=0.1, rate=8000):
    """Silent 8-bit mono PCM (RIFF is little-endian)."""
    n = int(rate * seconds)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


def main():
    os.makedirs(OUT, exist_ok=True)
    put(0, '\n'.join(TEXTS).encode('utf-8'))
    for rid, (w, h, rgb) in HUD.items():
        put(rid, png(w, h, rgb))
    sprite_sets((8, 9, 40), WHITE, PLAYER)
    sprite_sets((10, 11, 12), GOLD, LEVEL_OBJECTS)
    sprite_sets((13, 14, 15), EXPLOSION_RGB, BOSS_OBJECTS)
    for z in (0, 1):
        sprite_sets((22 + z, 25 + z, 28 + z), ENEMY_RGB[z], ENEMIES)
    for z in (0, 2):
        sprite_sets((31 + z, 34 + z, 37 + z), ACTOR_RGB[z], ACTORS)
    sprite_sets((96, 97, 95), BOSS_RGB, BOSS)
    for z in range(3):
        rects, w, h = pack([(32, 32)] * TILE_COUNT)
        put(16 + z, png(w, h, TILE_RGB[z]))
        put(19 + z, shorts([v for r in rects for v in r]))
        put(41 + z, bytes(range(TILE_COUNT)))  # tile frame i -> rectangle i
        zone_maps(z)
    put(48, bytes(TILE_RGB[1]))   # tile palette, zone 1
    put(49, bytes(TILE_RGB[2]))   # tile palette, zone 2
    put(54, bytes(ENEMY_RGB[1]))  # enemy-set palette, zone 1
    # platform layers (width in 64-px chunks = the kind's span, 2 rows, chunk ids) by resource:
    # 45, 46 kinds 24, 25; 47 kinds 1-3; 51 kind 19; 52 kinds 28, 29; 53 kind 30
    for rid, width in ((45, 1), (46, 1), (47, 1), (51, 6), (52, 1), (53, 2)):
        put(rid, bytes([width, 2] + [PLATFORM_CHUNK] * width * 2))
    put(91, wav())


if __name__ == '__main__':
    main()
