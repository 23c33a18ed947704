#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in their plainest working form.

Run from the project's root: python3 tools/make_resources.py
The art is blank placeholder art (each PNG one flat colour, each frame a rectangle of it), the
sound bank is silent, and the texts are plain English. Layouts are the ones the readers in
Z/GameCanvas, Z/MainCanvas and app/MainCanvas expect (see README.md).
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


def png(width, height, rgb):
    """A PNG of one flat colour."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b'\0' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def u16(v):
    return struct.pack('<H', v)


def cstrings(texts):
    return b''.join(t.encode('latin-1') + b'\0' for t in texts)


# ---------------------------------------------------------------- image banks (D0 + BS<n>.png)
# frame = (w, h, anchorX, anchorY); every frame is the rectangle (0, 0, w, h) of its bank's PNG.
FIGURE = (16, 24, 8, 14)        # drawn at y - 10, so the feet stand at y
bank0 = [(8, 8, 4, 0), (4, 10, 0, 0)] + [FIGURE] * 48   # 0 bar marker, 1 bar caps, 2-49 figures
bank0 += [(32, 32, 0, 0)] * 38                          # 50-87 level objects (50 + type + b0)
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
    'Jump on the block to bounce, and take the coins.',
    'A lever opens the way for your friend.',
    'Both of you must pass the flag at the end.',
    'The bonus is hidden in this level.',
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

    # D18: level-6 map from 0, text index at 6872, menu tables at 6937
    d18 = bytearray(6872)
    d18 += bytes([0]) + index
    assert len(d18) == 6937
    for table in TABLES:
        d18 += u16(len(table)) + b''.join(u16(i) for i in table)
    write('app/D18', bytes(d18))

    # SB: a silent sound bank (no songs, no sounds, no labels); S0 is then never opened
    write('app/SB', bytes(5))


if __name__ == '__main__':
    main()
