#!/usr/bin/env python3
"""Writes the placeholder resource packs /0, /1, /3 and /5 into src/main/resources.

A pack is a big-endian short entry count, then per entry an int length and its bytes. A sprite
sheet entry is a short frame count, four shorts a frame (x, y, width, height), a short animation
count, per animation a short length and its frame indices, then the PNG (int length, bytes).
Every picture is blank: one plain colour per frame. The tunes are silent MIDI files.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def png(width, height, colours):
    """A picture of horizontal bands, one (band width, colour) pair each, filling the width."""
    row = b""
    for band, colour in colours:
        row += bytes(colour) * band
    raw = b"".join(b"\0" + row for _ in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def sheet(sizes, colour, animations=()):
    """Frames side by side, each (width, height), in shades of one colour."""
    frames, x = b"", 0
    for w, h in sizes:
        frames += struct.pack(">4h", x, 0, w, h)
        x += w
    shades = [tuple(max(0, c - 12 * i) for c in colour) for i in range(len(sizes))]
    picture = png(x, max(h for _, h in sizes), [(w, shades[i]) for i, (w, _) in enumerate(sizes)])
    anims = struct.pack(">h", len(animations))
    for anim in animations:
        anims += struct.pack(">h", len(anim)) + struct.pack(">%dh" % len(anim), *anim)
    return struct.pack(">h", len(sizes)) + frames + anims + struct.pack(">i", len(picture)) + picture


def pack(name, entries):
    data = struct.pack(">h", len(entries))
    for entry in entries:
        data += struct.pack(">i", len(entry)) + entry
    with open(os.path.join(OUT, name), "wb") as out:
        out.write(data)


def midi(seconds):
    """A format 0 file whose one track is silent for that long at 120 beats a minute."""
    ticks = 96 * 2 * seconds
    delta = bytes([0x80 | (ticks >> 7), ticks & 0x7F])
    track = delta + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def full(colour):
    return png(320, 240, [(320, colour)])


pack0 = [b""] * 18
pack0[4] = sheet([(96, 48), (96, 48)], (90, 160, 90))              # help pictures
pack0[7] = sheet([(64, 32)] * 4, (230, 200, 60), [(0, 1, 2, 3)])   # loading animation
pack0[8] = sheet([(32, 32)], (230, 200, 60))                       # score screen icon
pack0[9] = sheet([(8, 8)] * 8 + [(8, 8)], (60, 80, 140))           # text box: corners, edges, middle
pack0[10] = sheet([(24, 32), (24, 32)], (140, 90, 40))             # monkey: standing, jumping
pack0[11] = sheet([(32, 8)], (100, 70, 30))                        # branch
pack0[12] = sheet([(16, 16)], (250, 230, 40))                      # banana
pack0[17] = sheet([(32, 32)] * 4, (200, 200, 200))                 # level select arrows
pack("0", pack0)
pack("1", [b"", b"", sheet([(40, 24)] * 6 + [(64, 24), (40, 24), (24, 24), (40, 24)], (80, 80, 120))])
pack("3", [png(160, 80, [(160, (255, 255, 255))]), full((20, 40, 20))]
     + [full((20 + 15 * i, 60, 90 - 10 * i)) for i in range(5)] + [full((30, 30, 60))]
     + [png(160, 120, [(160, (60 + 30 * i, 120, 60))]) for i in range(5)])
pack("5", [midi(8) for _ in range(6)])
