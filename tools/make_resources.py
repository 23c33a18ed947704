#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in their plainest working form.

Run from the project's root: python3 tools/make_resources.py
The art is blank placeholder art (each PNG one flat colour, each frame a rectangle of it), the
sounds are placeholder MIDI files of a note or two, and the texts are plain English. Layouts are
the ones the readers in Z/GameCanvas, Z/MainCanvas and app/MainCanvas expect (see README.md).
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def _chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)


def image(width, height, row):
    """An RGB PNG whose rows are all the given row of pixels."""
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + _chunk(b'IDAT', zlib.compress((b'\0' + row) * height)) + _chunk(b'IEND', b''))


def png(width, height, rgb):
    """A PNG of one flat colour."""
    return image(width, height, bytes(rgb) * width)


def u16(v):
    return struct.pack('<H', v)


def tiles():
    """The tile sheet: tile v is the v-th 16 x 16 square, each of its own flat colour."""
    return image(16 * len(TILE_COLOURS), 16, b''.join(bytes(c) * 16 for c in TILE_COLOURS))


def cstrings(texts):
    return b''.join(t.encode('latin-1') + b'\0' for t in texts)


# ---------------------------------------------------------------- image banks (D0 + BS<n>.png)
# frame = (w, h, anchorX, anchorY); every frame is the rectangle (0, 0, w, h) of its bank's PNG.
FIGURE = (16, 24, 8, 14)        # drawn at y - 10, so the feet stand at y
bank0 = [(8, 8, 4, 0), (4, 10, 0, 0)] + [FIGURE] * 48   # 0 bar marker, 1 bar caps, 2-49 figures
bank0 += [(20, 16, 0, -8)] * 38                         # 50-87 level objects (50 + type + b0)
for f in (74, 86):                                      # barrier, open barrier
    bank0[f] = (32, 72, -2, -5)
for f in (75, 80, 87):                                  # checkpoint flag, passed marks
    bank0[f] = (6, 40, 0, 32)
bank0[76] = (32, 72, -2, -5)                            # gate
bank0[66] = (12, 12, 0, 0)                              # HUD icon
bank0[67:71] = [FIGURE] * 4                             # figures rising out of view
bank1 = [(8, 10, 0, 0)] * 10                            # 0-9 digits
bank1 += [(0, 0, 0, 0), (8, 10, 0, 0), (0, 0, 0, 0)]    # 10 unused, 11 '/', 12 unused
bank1 += [(10, 10, 0, 0), (10, 10, 0, 0)]               # 13 coin / right arrow, 14 left arrow
bank1 += [(12, 12, 6, 6), (12, 12, 6, 6)]               # 15, 16 level-select arrows
bank1 += [(100, 58, 23, 29), (100, 58, 23, 29)]         # 17, 18 level-group pictures, x 97-196
bank1 += [(12, 12, 0, 0), (12, 12, 0, 0)]               # 19 bonus mark, 20 lives icon
bank2 = [(200, 60, 100, 30), (160, 100, 80, 50), (120, 140, 60, 70)]   # splash pictures
bank3 = [(200, 100, 100, 50), (240, 44, 120, 22), (200, 100, 100, 50), (240, 266, 120, 133)]
BANKS = [(bank0, (200, 60, 40)), (bank1, (20, 40, 120)), (bank2, (240, 140, 20)), (bank3, (40, 120, 80))]

# ---------------------------------------------------------------- texts (text file D19)
LANGUAGES = ['Language 1', 'Language 2', 'Language 3', 'Language 4', 'Language 5']
BANK0 = ['Exit', 'OK', 'Quit', 'Select', 'Back']
BANK1 = [''] * 48
BANK1[0] = 'Guide your friend to the end of each level. Clear the way, and both of you must reach the goal.'
BANK1[1] = 'Presents'
BANK1[11] = 'Meadow'
BANK1[12] = 'Castle'
BANK1[13] = 'Meadow &1'
BANK1[14] = 'Castle &1'
BANK1[17] = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'
BANK1[18:28] = ['0', '1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
BANK1[42] = 'Level complete!'
BANK1[47] = '&1'
BANK2 = [
    'Play', 'Help', 'Options', 'Exit',                                   # 0-3 main menu
    'Controls', 'Rules',                                                 # 4-5 help topics
    'Language', 'Sound', 'About',                                        # 6-8 options
    'No, go back', 'Yes, quit',                                          # 9-10 quit confirm
    'Continue', 'New name',                                              # 11-12 saved slot
    'This level is still locked.', 'Level 6 opens with all five bonuses.',
    'The next level is open!', 'You have finished the game!',            # 13-16 notices
    'Walk with 4 and 6 or left and right. Jump with 2 or up, and press it again in the air '
    'for a double jump. Fire with 5. Pause with # or Exit.',             # 17 help: controls
    'Your friend walks on by itself along its own path below yours. It cannot jump, so clear '
    'the way for it: step on switches to remove hazards, hold levers to open gates and to move '
    'platforms, and jump on triggers to lay bridges. If either of you falls or touches a hazard, '
    'a life is lost, and both start again from the last flag that both of you have passed. '
    'Coins: every 50 coins give a life. Each of the levels 1 to 5 hides a bonus; with all five '
    'bonuses level 6 opens. A level ends when both of you pass its final flag.',  # 18 help: rules
    'A side-scrolling game for two figures. Placeholder art and texts.',  # 19 about
    'Sound off', 'Sound on',                                             # 20-21 sound
    'Resume', 'Leave level',                                             # 22-23 pause
    'Game over',                                                         # 24
    '&1', '&2', '&3', '&4', '&5',                                        # 25-29 messages
]
BANK3 = [
    'Walk right. Your friend follows on the lower path.',
    'Jump over the wall, and on the block to clear it.',
    'Stand on the lever while your friend passes the barrier.',
    'Both of you must pass the last flag.',
    'The bonus of this level lies up on the ledge.',
]


def tid(bank, entry):
    return bank << 10 | entry


TABLES = [
    [tid(2, i) for i in range(0, 4)],     # 0 main menu
    [tid(2, 4), tid(2, 5)],               # 1 help topics (-> tables 6, 7)
    [tid(2, i) for i in range(6, 9)],     # 2 options
    [tid(2, 9), tid(2, 10)],              # 3 quit confirm
    [tid(2, 11), tid(2, 12)],             # 4 saved slot
    [tid(2, i) for i in range(13, 17)],   # 5 notices
    [tid(2, 17)],                         # 6 help page
    [tid(2, 18)],                         # 7 help page
    [tid(2, 19)],                         # 8 about
    [tid(2, 20), tid(2, 21)],             # 9 sound
    [tid(2, 22), tid(2, 23)],             # 10 pause
    [tid(2, 24)],                         # 11 game over
    [tid(2, i) for i in range(25, 30)],   # 12 messages &1..&5
]


# ---------------------------------------------------------------- levels
# Tile values: 1 player floor (one-way), 2 second-figure floor, 3 wall, 4 slope down to the right.
TILE_COLOURS = [(0, 0, 0), (150, 90, 40), (40, 100, 40), (110, 110, 110), (220, 140, 40)]
ATTRIBUTES = [0, 1, 2, 6, 4]
E, F, G, W, S = 0, 1, 2, 3, 4
PATTERNS = [
    [E] * 16,                                           # 0 empty
    [E] * 12 + [F] * 4,                                 # 1 player floor
    [G] * 4 + [E] * 12,                                 # 2 second-figure floor
    [E] * 4 + [E, W, W, E] * 2 + [F] * 4,               # 3 wall on the floor
    [F] * 4 + [E] * 8 + [F] * 4,                        # 4 ledge 48 px up, floor below
    [S, E, E, E, E, S, E, E, E, E, S, E] + [F] * 4,     # 5 slope from the ledge down to the floor
    [E] * 16,                                           # 6 pit (no floor)
    [G, G] + [E] * 14,                                  # 7 second-figure floor ending 32 px in
]


def level(row3, sprites, items, row4=None):
    """A level five blocks high: the player's floor row, then the second figure's floor row.

    sprites: (x, y, type, b0, b1, b3, b4, b5, box, b7); items: (x, y, b4, kind, b7)."""
    w = len(row3)
    row4 = row4 or '2' * w
    m = bytes([w, 5]) + bytes(3 * w) + bytes(int(c) for c in row3) + bytes(int(c) for c in row4)
    d = struct.pack('<h', len(sprites))
    for (x, y, t, b0, b1, b3, b4, b5, box, b7) in sprites:
        d += struct.pack('<hh', x, y) + struct.pack('<8b', b0, b1, t, b3, b4, b5, box, b7)
    d += struct.pack('<h', len(items))
    for (x, y, b4, kind, b7) in items:
        d += struct.pack('<HH', x, y) + struct.pack('<4b', b4, 0, kind, b7)
    return m, d


COIN, STOMP, SPRING, SWITCH, HAZARD, TRIGGER, BRIDGE, BRIDGE_END = 10, 0, 1, 4, 3, 2, 12, 13
FLAG, BONUS, LEVER, BARRIER, GATE, PLATFORM = 25, 33, 28, 24, 26, 27
FIGURE_LAYER = 2


def coins(x0, n, y=220):
    return [obj(x0 + 24 * i, COIN, y=y) for i in range(n)]


def obj(x, kind, link=0, y=216, layer=0, b5=0, box=2, b7=0, move=0):
    return (x, y, kind, 0, link, layer, move, b5, box, b7)


def starts(x, checkpoint_x):
    """Items: the two starts, and the respawn places after the first checkpoint."""
    return [(x, 240, 0, 0, 0), (x - 20, 256, 0, 1, 0), (checkpoint_x + 10, 240, 0, 2, 0),
            (checkpoint_x + 10, 256, 0, 3, 0)]


LEVELS = [
    # 1: sign, coins, wall, stompable, ledge and slope, bonus, lever and barrier, spring
    level('111314511111',
          coins(180, 3) + [obj(300, STOMP), obj(360, BONUS, y=164), obj(470, FLAG, y=240, box=0),
                           obj(540, LEVER, 7, y=232), obj(600, BARRIER, y=200, layer=FIGURE_LAYER, box=3),
                           obj(620, SPRING), obj(720, FLAG, y=240, b5=1, box=0)],
          starts(40, 470) + [(100, 240, 40, 14, 1), (250, 240, 30, 14, 2), (500, 240, 30, 14, 3),
                             (680, 240, 30, 14, 4), (330, 192, 30, 14, 5)]),
    # 2: a pit, a switch that removes a hazard on the second figure's path, spring to the bonus
    level('1116111111',
          coins(100, 4) + [obj(300, SWITCH, 5, y=232), obj(420, HAZARD, y=230, layer=FIGURE_LAYER, box=0),
                           obj(360, FLAG, y=240, box=0), obj(500, SPRING), obj(500, BONUS, y=142),
                           obj(600, FLAG, y=240, b5=1, box=0)],
          starts(40, 360)),
    # 3: a trigger that lays a bridge over a gap in the second figure's path
    level('1111111111',
          coins(120, 3) + [obj(180, TRIGGER, 7, y=232), obj(450, STOMP), obj(380, BONUS, y=172), obj(200, FLAG, y=240, box=0)]
          + [obj(252 + 20 * i, BRIDGE, y=252, layer=FIGURE_LAYER) for i in range(3)]
          + [obj(312, BRIDGE_END, y=252, layer=FIGURE_LAYER), obj(600, FLAG, y=240, b5=1, box=0)],
          starts(40, 200), row4='2222022222'),
    # 4: a lever that lifts a gate on the second figure's path; ledge and slope
    level('1111451111',
          coins(120, 3) + [obj(200, FLAG, y=240, box=0), obj(400, LEVER, 5, y=232),
                           obj(470, GATE, y=200, layer=FIGURE_LAYER, box=3), obj(300, BONUS, y=164),
                           obj(600, FLAG, y=240, b5=1, box=0)],
          starts(40, 200)),
    # 5: a lever that sends a platform to carry the second figure over a gap
    level('1111111111',
          coins(120, 3) + [obj(200, FLAG, y=240, box=0), obj(260, LEVER, 5, y=232),
                           obj(312, PLATFORM, y=232, layer=FIGURE_LAYER, box=1, b7=3, move=3),
                           obj(450, SPRING), obj(450, BONUS, y=142), obj(600, FLAG, y=240, b5=1, box=0)],
          starts(40, 200), row4='2222722222'),
    # 6: pit, wall, ledge and slope, stompable, spring
    level('1161314511',
          coins(100, 3) + [obj(250, FLAG, y=240, box=0), obj(420, STOMP), obj(480, SPRING),
                           obj(600, FLAG, y=240, b5=1, box=0)],
          starts(40, 250)),
]


# ---------------------------------------------------------------- sounds (S0, SB)
# A placeholder sound is a MIDI file of a note or two: 0 the title, 1 a life lost, 2 a checkpoint
# passed, 3 a level finished.
SOUNDS = [[72, 79], [48], [84], [72, 84]]


def midi(notes):
    """A format-0 standard MIDI file that plays the notes one after another, an eighth each."""
    track = b''.join(bytes([0, 0x90, n, 100, 48, 0x80, n, 0]) for n in notes) + bytes([0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    # D0: bytes 0-655 hold the language names at 499, then the four frame tables
    d0 = bytearray(656)
    names = cstrings(LANGUAGES)
    d0[499:499 + len(names)] = names
    for frames, _ in BANKS:
        d0 += u16(len(frames))
    for frames, _ in BANKS:
        for (w, h, ax, ay) in frames:
            d0 += struct.pack('<6h', 0, 0, w, h, ax, ay)
    write('app/D0', bytes(d0))
    for n, (frames, colour) in enumerate(BANKS):
        write('Z/BS%d.png' % n, png(max(f[0] for f in frames), max(f[1] for f in frames), colour))

    # D19: the texts of banks 0-3, the same for all five languages
    texts = b''
    index = b''
    for bank in (BANK0, BANK1, BANK2, BANK3):
        index += bytes([len(bank)]) + (bytes([19]) + u16(len(texts))) * 5
        texts += cstrings(bank)
    write('app/D19', texts)

    # levels: tiles, patterns and attributes, maps, sprites and items, backgrounds
    for name in ('D6', 'D14'):
        write('Z/' + name, tiles())
    patterns = bytes([len(PATTERNS)]) + b''.join(bytes(p) for p in PATTERNS)
    patterns += bytes([len(ATTRIBUTES)]) + bytes(ATTRIBUTES)
    write('app/D3', patterns)
    write('app/D11', patterns)
    write('Z/D1', png(240, 266, (100, 167, 255)))
    write('Z/D2', png(240, 266, (60, 60, 120)))
    for (m, d), map_file, sprite_file in zip(LEVELS, ['D5', 'D8', 'D10', 'D13', 'D16', None],
                                             ['D4', 'D7', 'D9', 'D12', 'D15', 'D17']):
        if map_file:
            write('app/' + map_file, m)
        write('app/' + sprite_file, d)
    level6 = LEVELS[5][0]

    # D18: level-6 map from 0, text index at 6872, menu tables at 6937
    d18 = bytearray(6872)
    d18[:len(level6)] = level6
    d18 += bytes([0]) + index
    assert len(d18) == 6937
    for table in TABLES:
        d18 += u16(len(table)) + b''.join(u16(i) for i in table)
    write('app/D18', bytes(d18))

    # S0: the four sounds, one after another; SB: song 0 lists them, each an audio/midi sound
    sounds = [midi(notes) for notes in SOUNDS]
    song_table = u16(2) + bytes([len(sounds)] + list(range(len(sounds))))
    places = b''
    for i, sound in enumerate(sounds):
        places += u16(sum(len(s) for s in sounds[:i])) + u16(len(sound))
    write('app/S0', b''.join(sounds))
    write('app/SB', bytes([1]) + u16(len(song_table)) + song_table + bytes([len(sounds)] + [0] * len(sounds))
          + places + bytes([1]) + cstrings(['audio/midi']))


if __name__ == '__main__':
    main()
