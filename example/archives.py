#!/usr/bin/env python3
"""Makes the archives that the README's example session picks, in the folder given (default: .).

cache.zip stores both game data files at their exact sizes, uncompressed, with ZIP64 records. Each
file begins with a ZIP local header, as the real data files do, and the rest is a sparse hole, so
the archive takes little disk space. saves.zip holds two saves and their SHA-256 index, as an export
does.
"""
import hashlib
import os
import struct
import sys
import zipfile
import zlib

FILES = [("main.201.com.Armature.VR4.obb", 4278831240), ("patch.201.com.Armature.VR4.obb", 4237413580)]
HEAD = b"PK\x03\x04"


def crc(size):
    value, left, zeros = zlib.crc32(HEAD), size - len(HEAD), bytes(1 << 24)
    while left:
        step = min(left, len(zeros))
        value, left = zlib.crc32(zeros[:step], value), left - step
    return value


def cache(path):
    central = b""
    with open(path, "wb") as out:
        for name, size in FILES:
            offset, raw, checksum = out.tell(), name.encode(), crc(size)
            out.write(struct.pack("<IHHHHHIIIHH", 0x04034B50, 45, 0, 0, 0, 0, checksum, 0xFFFFFFFF,
                                  0xFFFFFFFF, len(raw), 20) + raw + struct.pack("<HHQQ", 1, 16, size, size))
            out.write(HEAD)
            out.seek(size - len(HEAD), os.SEEK_CUR)
            central += struct.pack("<IHHHHHHIIIHHHHHII", 0x02014B50, 45, 45, 0, 0, 0, 0, checksum, 0xFFFFFFFF,
                                   0xFFFFFFFF, len(raw), 28, 0, 0, 0, 0, 0xFFFFFFFF)
            central += raw + struct.pack("<HHQQQ", 1, 24, size, size, offset)
        start = out.tell()
        out.write(central)
        end = out.tell()
        out.write(struct.pack("<IQHHIIQQQQ", 0x06064B50, 44, 45, 45, 0, 0, 2, 2, len(central), start))
        out.write(struct.pack("<IIQI", 0x07064B50, 0, end, 1))
        out.write(struct.pack("<IHHHHIIH", 0x06054B50, 0, 0, 0xFFFF, 0xFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0))


def saves(path):
    files = {"savegame00.sav": b"slot zero save data " * 4,
             "UE4Game/VR4/VR4/Saved/SaveGames/System.sav": b"GVAS system settings " * 4}
    with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as archive:
        for name in sorted(files):
            archive.writestr(name, files[name])
        archive.writestr("RE4-MOBILE-SAVES-v1.sha256",
                         "".join(hashlib.sha256(files[n]).hexdigest() + "  " + n + "\n" for n in sorted(files)))


if __name__ == "__main__":
    folder = sys.argv[1] if len(sys.argv) > 1 else "."
    cache(os.path.join(folder, "cache.zip"))
    saves(os.path.join(folder, "saves.zip"))
    print("Made", os.path.join(folder, "cache.zip"), "and", os.path.join(folder, "saves.zip"))
