#!/usr/bin/env python3
# Writes every resource file the game reads, in the formats GameScreen reads them, from the
# tables below: sprite sheets (blank fills) and their frame table, texts in five languages,
# key tables and screen flags, battle and level tables, two small maps, and sounds.
# Run from this folder:  python3 generate.py
import os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def i32(*v):
    return struct.pack('<%di' % len(v), *v)


def i16(*v):
    return struct.pack('<%dh' % len(v), *v)


def chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))


def rgb_png(columns, h):
    row = b'\0' + b''.join(bytes(c) for c in columns)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', len(columns), h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- sprite banks (D1, BCII/BS<n>.png)
RED, BLUE, GOLD = (230, 30, 30), (40, 80, 250), (250, 200, 0)
# bank: (fill colour, [(w, h, anchorX, anchorY[, own colour]), ...]); frames lie left to right.
def frames(n, w, h, ax, ay):
    return [(w, h, ax, ay)] * n

BANKS = {
    0: ((200, 60, 60), frames(8, 100, 60, 50, 30)),                      # logos, screen 4
    1: ((60, 60, 200), frames(5, 100, 24, 50, 12)),                      # splash pages, screen 5
    2: ((230, 200, 40), [(9, 5, 4, 5), (9, 5, 4, 0), (6, 6, 0, 3), (6, 6, 6, 3), (6, 2, 0, 1),
                         (24, 6, 12, 3), (100, 12, 50, 0), (80, 10, 40, 10)]),  # arrows, lines, header, prompt
    3: ((120, 40, 140), [(80, 100, 40, 50)]),                            # title
    4: ((40, 60, 90), [(132, 78, 66, 39), (120, 14, 60, 7)]),            # menu background, item backdrop
    5: ((90, 60, 30), [(120, 24, 60, 12)]),                              # intro header
    6: ((30, 90, 60), [(100, 120, 50, 60)]),                             # ending picture
    7: ((250, 250, 250), [(14, 14, 7, 7)]),                              # emblem on flag 3
    8: ((150, 110, 60), [(12, 12, 0, 0, (250, 220, 0)), (32, 32, 0, 0, (120, 60, 20)), (12, 12, 0, 0, (0, 250, 0)),
                         (12, 12, 0, 0, (250, 0, 0)), (16, 16, 0, 0, (160, 160, 160)), (24, 24, 0, 0, (220, 0, 220)),
                         (16, 24, 0, 0, (0, 200, 220)), (16, 24, 0, 0, (0, 160, 200))]),  # item, door, switch on/off, block, monster, guard x2
    10: ((40, 120, 240), frames(40, 16, 24, 8, 23) + [(20, 20, 10, 10)]),  # player sets, type 2 marker
    11: ((200, 40, 160), frames(68, 28, 28, 14, 14)),                   # battle units, 4 frames per type
    15: ((240, 240, 240), frames(4, 16, 24, 8, 23)),                    # player at the end
    27: ((50, 40, 40), [(16, 16, 0, 0), (16, 16, 16, 0), (8, 8, 0, 0), (8, 8, 0, 0), (8, 8, 0, 0)]),
    29: ((70, 70, 70), [(132, 1, 66, 14), (6, 3, 62, 11), (6, 2, 62, 6), (6, 1, 16, 9), (132, 1, 66, 1),
                        (35, 3, 52, 11, RED), (23, 2, 52, 6, BLUE), (29, 1, 6, 9, GOLD),
                        (132, 1, 66, -13), (6, 3, 62, -3), (6, 2, 62, -8), (6, 1, 16, -5), (132, 1, 66, 0),
                        (35, 3, 52, -3, RED), (23, 2, 52, -8, BLUE), (29, 1, 6, -5, GOLD)]),  # panels: bottom 0-7, top 8-15
    30: ((220, 220, 120), [(16, 16, 8, 8, RED), (16, 16, 8, 8), (30, 30, 15, 15, (60, 60, 60)), (24, 18, 0, 34),
                           (14, 14, -5, 32), (14, 14, -5, 32, BLUE), (44, 10, 44, 30, (60, 60, 60))]
                          + [(4, 6, 42 - 5 * i, 28, GOLD) for i in range(8)] + frames(2, 44, 10, 44, 30)
                          + frames(4, 24, 24, 12, 12) + frames(4, 24, 24, 12, 12)),  # battle HUD
    31: ((255, 255, 255), [(5, 7, 0, 7), (7, 7, 0, 7)] + frames(10, 6, 7, 0, 7) + [(6, 7, 0, 7), (3, 7, 0, 7)]),
    32: ((180, 140, 60), frames(5, 10, 10, 0, 0) + [(12, 12, -16 * (i % 3), -18 * (i // 3)) for i in range(6)]
                         + [(2, 2, -3 * j, -13) for j in range(5)] + [(10, 10, 0, 0), (6, 8, -2, -1, BLUE), (6, 8, -2, -1, RED),
                         (1, 1, 0, 0)] + frames(30, 12, 12, 0, 0) + [(16, 16, 0, 0)] + frames(5, 12, 12, 0, 0)),
    33: ((160, 200, 160), frames(7, 18, 8, 0, 8) + frames(7, 11, 11, 0, 10)),  # stat labels, toolbar icons
    34: ((250, 230, 120), [(4, 4, 0, 0), (2, 5, 0, 0), (4, 4, 0, 4), (4, 2, 0, 0), (4, 2, 0, 2),
                           (4, 4, 4, 0), (2, 5, 2, 0), (4, 4, 4, 4)]),    # frame border
    35: ((230, 180, 140), [(24, 24, 0, 24)] + frames(7, 1, 1, 0, 0) + [(24, 24, 0, 0), (4, 4, 0, 0), (4, 4, 4, 0),
                          (4, 4, 0, 4), (4, 4, 4, 4)]),                   # dialog portrait, status portrait, corners
}


def sprite_banks():
    counts = [len(BANKS[b][1]) if b in BANKS else 0 for b in range(36)]
    table = i16(*counts)
    for b in range(36):
        if b not in BANKS:
            continue
        colour, fr = BANKS[b]
        columns = []
        for f in fr:
            table += i16(len(columns), 0, *f[:4])
            columns += [f[4] if len(f) > 4 else colour] * f[0]
        write('BCII/BS%d.png' % b, rgb_png(columns, max(f[1] for f in fr)))
    write('game/D1', table)


def code(bank, frame):
    return bank << 16 | frame


# ---------------------------------------------------------------- key tables and screen flags (D0)
# mapKeyCode index: 0-9 digits, 10 '*', 11 '#', 15/16 soft keys, 18-21 up/down/left/right,
# 23-27 game actions up/down/left/right/fire.
LEFT, RIGHT, UP, DOWN, FIRE, SELECT, BACK, ITEMS = 1, 2, 4, 8, 0x10, 0x2000, 0x80, 0x20
MENU_KEYS = {2: UP, 8: DOWN, 4: LEFT, 6: RIGHT, 5: FIRE, 15: SELECT, 16: BACK,
             18: UP, 19: DOWN, 20: LEFT, 21: RIGHT, 23: UP, 24: DOWN, 25: LEFT, 26: RIGHT, 27: FIRE}
BATTLE_KEYS = {1: 0x1000, 2: 0x2000, 3: 0x3000, 4: 0x4000, 5: 0x5000, 6: 0x6000,
               7: 0x7000, 10: 0x7000, 15: 0x7000, 9: 0x9000, 0: 0x9000, 11: 0x9000, 27: 0x9000, 16: BACK}
WORLD_KEYS = {2: UP, 8: DOWN, 4: LEFT, 6: RIGHT, 5: FIRE, 15: SELECT, 16: BACK, 10: ITEMS, 11: ITEMS,
              18: UP, 19: DOWN, 20: LEFT, 21: RIGHT, 23: UP, 24: DOWN, 25: LEFT, 26: RIGHT, 27: FIRE}
# Screen flags 0..24: 1 header, 2 decoration, 0x10 message, 0x100 game underneath, 0x400 plain, 0x800 top.
SCREEN_FLAGS = [0, 3, 3, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 0x500, 3, 3, 0x13, 0x110, 0, 0, 0x810, 0x810, 0, 0x12, 0x110]


def keys():
    data = b''
    for table in (MENU_KEYS, BATTLE_KEYS, WORLD_KEYS):
        data += i32(*[table.get(k, 0) for k in range(35)])
    write('game/D0', data + i32(*SCREEN_FLAGS))


# ---------------------------------------------------------------- battle tables (D44, D45)
UNIT_BANK = 11
# per unit type: hp, damage, scale hit, scale magic, burst, act ms, spread, -, -, recover ms, spread, -,
# recover ms (magic), spread, points
UNITS = [
    [30, 6, 256, 256, 10, 2400, 600, 0, 0, 700, 100, 0, 700, 100, 50],
    [40, 8, 256, 200, 12, 2200, 500, 0, 0, 700, 100, 0, 700, 100, 60],
    [30, 6, 256, 256, 10, 2600, 600, 0, 0, 700, 100, 0, 700, 100, 40],
    [50, 10, 230, 256, 14, 2400, 500, 0, 0, 800, 100, 0, 800, 100, 80],
    [45, 8, 256, 256, 12, 2400, 500, 0, 0, 700, 100, 0, 700, 100, 70],
    [45, 8, 256, 256, 12, 2400, 500, 0, 0, 700, 100, 0, 700, 100, 70],
    [60, 10, 200, 256, 14, 2200, 400, 0, 0, 800, 100, 0, 800, 100, 90],
    [60, 12, 256, 200, 16, 2000, 400, 0, 0, 800, 100, 0, 800, 100, 100],
    [60, 12, 256, 200, 16, 2000, 400, 0, 0, 800, 100, 0, 800, 100, 100],
    [80, 12, 220, 220, 18, 2400, 400, 0, 0, 800, 100, 0, 800, 100, 120],
    [70, 12, 256, 256, 16, 2000, 400, 0, 0, 800, 100, 0, 800, 100, 120],
    [120, 14, 200, 256, 20, 2400, 400, 0, 0, 900, 100, 0, 900, 100, 200],
    [120, 14, 256, 200, 20, 2400, 400, 0, 0, 900, 100, 0, 900, 100, 200],
    [20, 0, 256, 256, 0, 3000, 500, 0, 0, 600, 100, 0, 600, 100, 0],
    [10, 4, 256, 256, 6, 1500, 300, 0, 0, 500, 100, 0, 500, 100, 0],
    [10, 4, 256, 256, 6, 1500, 300, 0, 0, 500, 100, 0, 500, 100, 0],
    [10, 0, 256, 256, 0, 3000, 500, 0, 0, 500, 100, 0, 500, 100, 0],
]
# per level: experience for the next, max HP, max MP
LEVELS = [[100, 60, 30], [250, 70, 35], [450, 80, 40], [700, 90, 45], [1000, 100, 50],
          [1400, 110, 55], [1900, 120, 60], [2500, 130, 65], [3200, 140, 70], [0x7FFFFFFF, 150, 75]]
ATTACK = [10, 15, 20, 26, 33, 40]
ARMOUR = [0, 10, 20, 30, 40, 50]
BURST = [20, 28, 36, 44, 52, 60]
CONSUMABLE, RAISE = 0x10000000, 0x1000000


def items():
    # 42 items: 0-4 keys, 5/6 red and blue potion, 7-11 weapon levels 1-5, 12-41 armour pieces.
    table = []
    for i in range(5):
        table += [code(32, i), 0]
    table += [code(32, 18), CONSUMABLE, code(32, 17), CONSUMABLE]
    for level in range(1, 6):
        table += [code(32, 19 + level), RAISE | level << 8 | 11]
    for i in range(30):
        piece, level = i // 6, min(i % 6 + 1, 5)
        table += [code(32, 20 + (piece + 1) * 5 + level - 1), RAISE | level << 8 | (12 + piece)]
    return table


def battle():
    data = i32(*[code(UNIT_BANK, t * 4) for t in range(17)])
    for cfg in UNITS:
        data += i16(*cfg)
    data += i32(*[v for level in LEVELS for v in level])
    data += bytes(ATTACK) + bytes(ARMOUR) + bytes(BURST) + i32(*items())
    write('game/D44', data)
    write('game/D45', bytes([27, 30, 31, 29, 10, UNIT_BANK, 34, 33]))


# ---------------------------------------------------------------- levels (D56, maps D10/D11, tiles D20/D21)
TILES = [(40, 110, 40), (110, 110, 120), (150, 130, 90), (200, 60, 200)]   # grass, wall, floor, exit
TILE_SOLID = [0, 1, 0, 0]
BLOCKS = [[t] * 16 for t in range(4)]                                        # one tile kind per block
TILESET, BLOCKFILE = 20, 21

# object types (entryDefs): base sprite, action flags, state flags, animation, required item;
# layer 0x10 draws an object in front of the player when its bottom is below the player's feet
ITEM, DOOR, SWITCH, BLOCK, MONSTER, GUARD = range(6)
ENTRY_DEFS = [
    [code(8, 0), 0x1024, 0x10, 0, -1],    # pick-up: touch, item, confirm, then hidden
    [code(8, 1), 0, 0x110, 0, -1],        # door: solid while shown
    [code(8, 2), 0x21, 0x110, 1, -1],     # switch: touch and confirm; frame 3 while off
    [code(8, 4), 0, 0xD10, 0, -1],        # block: solid, grabbable, pushable
    [code(8, 5), 0x5020, 0x110, 0, -1],   # monster: touch starts a battle, then hidden
    [code(8, 6), 0, 0x150, 2, -1],        # guard: solid, two looping frames
]
# map: rows of block ids; spawns (x, y, facing 0 down 1 up 2 left 3 right);
# entries (type, ids 2 shown 1 on, x, y, position, item, trigger);
# areas (x, y, w, h, type, flags, chestX, chestY); chestState bytes
MAPS = {
    10: dict(rows=['11111111',
                   '10000001',
                   '10000001',
                   '10000001',
                   '11101111',
                   '10000001',
                   '13000001',
                   '11111111'],
             spawns=[(64, 72, 0)],
             entries=[(ITEM, 2, 40, 100, 0, 7, -1),            # 0 blade (weapon level 1)
                      (DOOR, 2, 96, 128, 0, -1, -1),           # 1 door in the gap of the wall
                      (SWITCH, 2, 200, 40, 0, -1, 1 << 8 | 2),  # 2 switch: shows/hides entry 1
                      (BLOCK, 2, 128, 80, 0, -1, -1),          # 3 block to push
                      (MONSTER, 2, 184, 184, 0x0021, -1, -1),  # 4 monster: unit types 0 and 1
                      (GUARD, 2, 40, 36, 0, -1, -1),           # 5 guard
                      (ITEM, 2, 200, 100, 0, 5, -1)],          # 6 red potion
             areas=[(60, 36, 24, 24, 9, 1, -256, -1),          # 0 dialog, layout pair 0
                    (32, 192, 32, 32, 7, 1, 1 << 8 | 0, -1)],  # 1 exit to level row 1, spawn 0
             chest=[]),
    11: dict(rows=['111111',
                   '100001',
                   '102201',
                   '102201',
                   '100001',
                   '111111'],
             spawns=[(48, 48, 0)],
             entries=[(GUARD, 2, 40, 100, 0, -1, -1)],
             areas=[(70, 70, 50, 50, 1, 1, 0, 1 << 8 | 0x80),  # 0 seal: chain to area 1
                    (0, 0, 0, 0, 22, 1, 11, -1),               # 1 progress 11: the ending
                    (32, 100, 24, 24, 9, 1, -255, -1)],        # 2 dialog, layout pair 1
             chest=[]),
}
# level rows of animData, each written as palette 0, map file, offset 0, tile set, its size, tile
# blocks, offset 0, colorTable row, battle bank 27, world music, text section 5, dialog layout;
# here (map file, colorTable row, music, layout)
LEVEL_ROWS = [(10, 0, 1, 0), (11, 1, 4, 1), (10, 0, 1, 0), (11, 1, 4, 1), (10, 0, 1, 0), (11, 1, 4, 1)]
LAYOUTS = [[5 << 16 | 0, code(35, 0), 5 << 16 | 1, code(35, 0)]] * 6     # (text id, portrait) pairs
COLORS = [8, 10, 29, 30, 31, 32, 33, 34, 35, UNIT_BANK]


def tileset():
    sig = b'\x89PNG\r\n\x1a\n'
    ihdr = chunk(b'IHDR', struct.pack('>IIBBBBB', 8 * len(TILES), 8, 8, 3, 0, 0, 0))
    plte = chunk(b'PLTE', b''.join(bytes(c) for c in TILES))
    iend = chunk(b'IEND', b'')
    row = b'\0' + b''.join(bytes([t]) * 8 for t in range(len(TILES)))
    idat = chunk(b'IDAT', zlib.compress(row * 8))
    body = sig + ihdr + plte + iend + idat
    p, e = len(sig + ihdr), len(sig + ihdr + plte)
    return body + i32(p, e + len(iend), e, 0)


def level_map(m):
    data = bytes([len(m['rows'][0]), len(m['rows'])]) + bytes(int(c) for r in m['rows'] for c in r)
    data += bytes([len(m['spawns'])]) + b''.join(i16(*s) for s in m['spawns'])
    data += bytes([len(m['entries'])])
    for t, ids, x, y, pos, item, trigger in m['entries']:
        data += struct.pack('<bbhhhbh', t, ids, x, y, pos, item, trigger)
    data += bytes([len(m['areas'])])
    for x, y, w, h, t, flags, cx, cy in m['areas']:
        data += struct.pack('<hhhhbbhh', x, y, w, h, t, flags, cx, cy)
    return data + i16(1) + bytes([len(m['chest'])] + m['chest'])


def levels():
    packed = tileset()
    write('game/D%d' % TILESET, packed)
    write('game/D%d' % BLOCKFILE, bytes([len(BLOCKS)]) + b''.join(bytes(b) for b in BLOCKS)
          + bytes([len(TILE_SOLID) - 1] + TILE_SOLID))
    for n, m in MAPS.items():
        write('game/D%d' % n, level_map(m))
    data = bytes(COLORS)
    for mapfile, colour_row, music, layout in LEVEL_ROWS:
        data += i32(0, mapfile, 0, TILESET, len(packed), BLOCKFILE, 0, colour_row, 27, music, 5, layout)
    for layout in LAYOUTS:
        data += i32(len(layout), *layout)
    data += i32(*([-1, 0, 0, 0, 0] * 23))
    for i in range(50):
        data += i32(*(ENTRY_DEFS[i] if i < len(ENTRY_DEFS) else [0, 0, 0, 0, -1]))
    write('game/D56', data)


# ---------------------------------------------------------------- sounds (SB, S0)
# index: 0 logos, 1 world, 2 battle, 3 arena, 4 world 2, 5 menu, 6 win, 7 intro, 8 defeat
TUNES = [[60, 64, 67, 72], [55, 59, 62, 59], [45, 48, 45, 52], [50, 53, 57, 53], [57, 60, 64, 60],
         [64, 62, 60, 62], [60, 64, 67, 72, 79], [48, 52, 55, 60], [60, 56, 53, 48]]
GROUPS = [[0], [5], [1, 2, 3, 4, 6, 7, 8]]


def midi(notes):
    track = b''
    for n in notes:
        track += b'\x00\x90' + bytes([n, 100]) + b'\x60\x80' + bytes([n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def sounds():
    table = b''
    at = 2 * len(GROUPS)
    for g in GROUPS:
        table += bytes([at, 0])
        at += 1 + len(g)
    table += b''.join(bytes([len(g)] + g) for g in GROUPS)
    data, places = b'', []
    for tune in TUNES:
        m = midi(tune)
        places += [len(data), len(m)]
        data += m
    write('game/S0', data)
    write('game/SB', bytes([len(GROUPS)]) + i16(len(table)) + table + bytes([len(TUNES)]) + bytes(len(TUNES))
          + i16(*places) + bytes([1]) + b'audio/midi\0')


# ---------------------------------------------------------------- texts (D43, D2..D6)
# Sections by language: 0 English, 1 French, 2 German, 3 Spanish, 4 Italian.
from texts import SECTIONS, PALETTES
TEXT_FILES = [2, 3, 4, 5, 6]


def texts():
    index = bytes([TEXT_FILES[0]])
    files = [b''] * 5
    offsets = []
    for sec in SECTIONS:
        record = bytes([len(sec[0])])
        for lang in range(5):
            assert len(sec[lang]) == len(sec[0])
            record += bytes([TEXT_FILES[lang]]) + i16(len(files[lang]))
            files[lang] += b''.join(s.encode('ascii') + b'\0' for s in sec[lang])
        index += record
    for pal in PALETTES:
        index += i16(len(pal), *[sec << 10 | i for sec, i in pal])
    write('game/D43', index)
    for lang in range(5):
        write('game/D%d' % TEXT_FILES[lang], files[lang])


if __name__ == '__main__':
    sprite_banks()
    keys()
    battle()
    levels()
    sounds()
    texts()
